/*
 * Tests how a node derives its gradient code from route candidates toward gateway gw. The node is
 * W0 when it holds its own valid lease, Wn one rank past its selected parent, and B when no route
 * survives. Each candidate is first bound to the current head of its advertiser's route-event
 * stream, which the reducer folds from events. The engine then compares each result with the
 * previous snapshot to choose a transition reason and advance the revision. The last test lists
 * the validator checks that make a candidate unusable.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class GatewayGradientEngineTest {
    private val engine = GatewayGradientEngine()
    private val reducer = RouteEventReducer()
    private val me = NodeId("me")
    private val now = at(10_000)
    /**
     * Used without a local lease, so the node's code comes from remote routes unless a test
     * supplies one.
     */
    private val inactive = GatewayRuntimeEvidence(internetValidated = true)

    /**
     * By default the parent is p and the path is p then gw, so the rank is path size minus one, 1.
     * The advertiser sequence 2 matches the stream head, and evidence starts at sequence 1 and
     * runs from 2_000 to 8_000 with 2 observations. The last sync is at 9_000, and the direct
     * session proof is bound to p.
     */
    private fun candidate(
        hop: String = "p",
        path: List<String> = listOf(hop, "gw"),
        sequence: Long = 2,
        firstEvidenceSequence: Long = 1,
        firstEvidenceAt: Long = 2_000,
        lastEvidenceAt: Long = 8_000,
        syncAt: Long = 9_000,
        count: Int = 2,
        sessionPeer: String = hop,
        gatewayLease: VerifiedGatewayLease = lease(),
    ) = RouteCandidate.create(
        RouteCandidateId("RC-$hop"), NodeId("gw"), NodeId(hop), IncarnationId("boot-$hop"), path.size - 1,
        GatewayEpoch(1), hash('a'), sequence, hash('d'), path.map(::NodeId), at(firstEvidenceAt), at(lastEvidenceAt),
        at(40_000), at(syncAt), firstEvidenceSequence, count, linkReliabilityPermille = 900, parentBatteryBucket = 3,
        failureCount = 0,
        authenticatedDirectSession = AuthenticatedDirectSessionProof.mintForTesting(DirectSessionId("ds-$hop"), NodeId(sessionPeer), at(1_000), at(100_000)),
        verifiedGatewayLease = gatewayLease,
    )

    /**
     * Folds events through the reducer from an empty stream state, keeping only the resulting
     * state.
     */
    private fun streams(vararg events: RouteEvent) =
        events.fold(RouteStreamState.empty()) { state, event -> reducer.apply(state, event).state }

    /**
     * Stream heads for p and q at sequence 2, matching the default candidate sequence.
     */
    private val advertised = streams(routeEvent("p", 2), routeEvent("q", 2))

    /**
     * Binds against the stream and casts to Active, so a rejected binding throws.
     */
    private fun active(route: RouteCandidate, state: RouteStreamState = advertised) =
        (ActiveRouteCandidate.bind(route, state, now) as RouteActivationDecision.Active).route

    private fun evaluate(
        candidates: List<ActiveRouteCandidate>,
        state: RouteStreamState = advertised,
        previous: GradientSnapshot? = null,
        evidence: GatewayRuntimeEvidence = inactive,
        localLease: VerifiedGatewayLease? = null,
        floor: GatewayLeaseReplayFloor = GatewayLeaseReplayFloor.Empty,
    ) = engine.evaluate(me, evidence, localLease, candidates, state, previous, floor, now)

    @Test
    fun verifiedRouteMakesTheNodeWnWithTheRankAfterItsParent() {
        // p is at rank 1, so the node takes the next rank, W2; the last-verified time is the
        // candidate's sync time of 9_000.
        val snapshot = evaluate(listOf(active(candidate()))).snapshot

        assertEquals("W2", snapshot.gradientCode)
        assertEquals(GradientTransitionReason.VERIFIED_ROUTE_SELECTED, snapshot.transitionReason)
        assertEquals(at(9_000), snapshot.selectedRouteLastVerifiedAt)
    }

    @Test
    fun gradientMovesBetweenLocalLeaseRemoteParentsAndB() {
        val p = active(candidate())
        val q = active(candidate("q", listOf("q", "x", "gw")))
        // q's path q, x, gw has rank 2, so p still gives W2 and q becomes the only backup, though
        // q is listed first.
        val remote = evaluate(listOf(q, p)).snapshot
        assertEquals(listOf("W2", "RC-q"), listOf(remote.gradientCode, remote.backupRoutes.candidateIds.single().value))

        // With gateway evidence and a lease for me, the node roots itself at W0 and keeps both
        // remote routes as backups.
        val local = evaluate(listOf(p, q), previous = remote, evidence = gatewayEvidence("me"), localLease = lease("me")).snapshot
        assertEquals(GradientTransitionReason.LOCAL_LEASE_VALID to "W0", local.transitionReason to local.gradientCode)
        assertEquals(2, local.backupRoutes.candidates.size)

        // Dropping the lease while p remains selects a remote route with its own reason.
        val leaseLost = evaluate(listOf(p, q), previous = local).snapshot
        assertEquals(GradientTransitionReason.LOCAL_LEASE_LOST_REMOTE_ROUTE_SELECTED, leaseLost.transitionReason)
        val repeated = evaluate(listOf(p, q), previous = leaseLost).snapshot
        // Repeating the same inputs keeps the revision and reason: an unchanged result is not a
        // transition.
        assertEquals(leaseLost.revision to leaseLost.transitionReason, repeated.revision to repeated.transitionReason)

        val withdrawn = reducer.apply(advertised, routeEvent("p", 3, kind = RouteEventKind.WITHDRAWAL)).state
        // p's stream is withdrawn at sequence 3, so q takes over and its rank 2 gives W3.
        val failover = evaluate(listOf(p, q), withdrawn, previous = repeated).snapshot
        assertEquals(GradientTransitionReason.PARENT_FAILOVER to "W3", failover.transitionReason to failover.gradientCode)
        // On the advertised streams again, p's lower rank wins back.
        val lowerRank = evaluate(listOf(q, p), previous = failover).snapshot
        assertEquals(GradientTransitionReason.LOWER_RANK_SELECTED, lowerRank.transitionReason)

        // Only p is offered, and its stream is withdrawn: no route remains, code B.
        val lost = evaluate(listOf(p), withdrawn, previous = lowerRank).snapshot
        assertEquals(GradientTransitionReason.ALL_ROUTES_LOST to "B", lost.transitionReason to lost.gradientCode)
        // Failover, lower rank and all lost make three transitions after leaseLost; the repeat
        // added none.
        assertEquals(leaseLost.revision + 3, lost.revision)
    }

    @Test
    fun durableLeaseFloorKeepsAnOlderLocalLeaseFromRootingTheGradient() {
        // The floor was recorded for a lease at epoch 2, so the older local lease is rejected.
        val floor = GatewayLeaseReplayFloor.accepted(lease("me", epoch = 2))
        val evaluation = evaluate(listOf(active(candidate())), evidence = gatewayEvidence("me"), localLease = lease("me"), floor = floor)

        assertEquals(GatewayLeaseDecision.Rejected(GatewayLeaseRejection.STALE_EPOCH), evaluation.localLeaseDecision)
        // The node falls back to its remote route, W2, and the snapshot carries the floor forward.
        assertEquals("W2" to floor, evaluation.snapshot.gradientCode to evaluation.snapshot.leaseReplayFloor)
    }

    @Test
    fun bindingNeedsTheExactCurrentStreamHead() {
        fun rejected(reason: RouteActivationRejection) = RouteActivationDecision.Rejected(reason)
        val route = candidate()
        // An empty stream state has no head for p.
        assertEquals(rejected(RouteActivationRejection.HEAD_MISSING), ActiveRouteCandidate.bind(route, RouteStreamState.empty(), now))
        // The candidate claims sequence 3 while the head is at 2.
        assertEquals(rejected(RouteActivationRejection.ADVERTISER_SEQUENCE_MISMATCH), ActiveRouteCandidate.bind(candidate(sequence = 3), advertised, now))
        // A conflicting event at the same sequence 2 marks the stream equivocated.
        val equivocated = reducer.apply(advertised, routeEvent("p", 2, digit = 'e')).state
        assertEquals(rejected(RouteActivationRejection.STREAM_EQUIVOCATED), ActiveRouteCandidate.bind(route, equivocated, now))
        val withdrawn = reducer.apply(advertised, routeEvent("p", 3, kind = RouteEventKind.WITHDRAWAL)).state
        assertEquals(rejected(RouteActivationRejection.WITHDRAWN), ActiveRouteCandidate.bind(route, withdrawn, now))
        // A newer event on the stream makes the older binding stale.
        assertFalse(active(route).isCurrent(reducer.apply(advertised, routeEvent("p", 3)).state, now))
    }

    @Test
    fun validatorRejectsUnprovenUnstableOrLoopingRoutes() {
        val validator = RouteCandidateValidator()
        fun reason(route: RouteCandidate, local: NodeId = me) = validator.rejectionReason(local, active(route), now)

        assertNull(reason(candidate()))
        // A local node named p cannot take p as its parent.
        assertEquals(RouteCandidateRejection.SELF_PARENT, reason(candidate(), local = NodeId("p")))
        // The session proof is for peer z, not for the next hop p.
        assertEquals(RouteCandidateRejection.DIRECT_SESSION_PROOF_INVALID, reason(candidate(sessionPeer = "z")))
        // A lease at epoch 2 disagrees with the candidate's epoch 1; a lease expiring at 30_000 is
        // also refused, though now is 10_000.
        assertEquals(RouteCandidateRejection.GATEWAY_LEASE_PROOF_INVALID, reason(candidate(gatewayLease = lease(epoch = 2))))
        assertEquals(RouteCandidateRejection.GATEWAY_LEASE_PROOF_INVALID, reason(candidate(gatewayLease = lease(expiresAt = 30_000))))
        // Evidence and sync at 10_001 lie after now.
        assertEquals(RouteCandidateRejection.EVIDENCE_TIME_INVALID, reason(candidate(lastEvidenceAt = 10_001, syncAt = 10_001)))
        // A sync at 7_999 comes before the last evidence at 8_000.
        assertEquals(RouteCandidateRejection.SYNC_TIME_INVALID, reason(candidate(syncAt = 7_999)))
        // First evidence at 3_001 instead of 2_000, a single observation, or first evidence at
        // sequence 2, equal to the current sequence, each count as not yet stable.
        assertEquals(RouteCandidateRejection.ROUTE_NOT_STABLE, reason(candidate(firstEvidenceAt = 3_001)))
        assertEquals(RouteCandidateRejection.ROUTE_NOT_STABLE, reason(candidate(count = 1)))
        assertEquals(RouteCandidateRejection.ROUTE_NOT_STABLE, reason(candidate(firstEvidenceSequence = 2)))
        // The path must start at the hop and end at the gateway.
        assertEquals(RouteCandidateRejection.PATH_ENDPOINT_MISMATCH, reason(candidate(path = listOf("gw", "p"))))
        // A path through the local node, or one that repeats a node, is a loop.
        assertEquals(RouteCandidateRejection.ROUTE_LOOP, reason(candidate(path = listOf("p", "me", "gw"))))
        assertEquals(RouteCandidateRejection.ROUTE_LOOP, reason(candidate(path = listOf("p", "p", "gw"))))
    }
}
