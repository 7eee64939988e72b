/*
 * Tests SimpleV1ExitRouteController and CoreSimpleV1GatewayLeaseAuthority against a fixed clock.
 * Helpers build exit labels, neighbour observations, gateway leases and runtime evidence whose
 * expiries are offsets from now. Each test creates a fresh controller for the local node and feeds
 * it either a gateway lease, which makes the node its own exit, or observed neighbour labels and
 * child breadcrumbs. It then reads back the parent, local label, advertisement, presence pulse and
 * downstream routes the controller derives. The final test calls the lease authority directly,
 * passing the replay floor returned by one evaluation into the next.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.AuthenticatedGatewaySession
import com.alvora.c2r.core.routing.DestinationBreadcrumb
import com.alvora.c2r.core.routing.DownstreamTransferRejection
import com.alvora.c2r.core.routing.DownstreamTransferValidation
import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.GatewayAuthorityKeyId
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.GatewayLeaseDecision
import com.alvora.c2r.core.routing.GatewayLeaseId
import com.alvora.c2r.core.routing.GatewayLeaseRejection
import com.alvora.c2r.core.routing.GatewayLeaseReplayFloor
import com.alvora.c2r.core.routing.GatewayRuntimeEvidence
import com.alvora.c2r.core.routing.GatewaySessionId
import com.alvora.c2r.core.routing.PresencePulse
import com.alvora.c2r.core.routing.UpstreamTransferRejection
import com.alvora.c2r.core.routing.UpstreamTransferValidation
import com.alvora.c2r.core.routing.VerifiedGatewayLease
import com.alvora.c2r.core.routing.WorstLinkClass
import com.alvora.c2r.platform.SimpleV1AdvertisedGradient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SimpleV1ExitRouteControllerTest {
    /**
     * All times are offsets from this instant, so at(60_000) is 1_060_000 ms.
     */
    private val now = EpochMillis(1_000_000L)
    private val local = NodeId("local")
    private val exitA = NodeId("gateway-a")

    private fun at(offset: Long) = EpochMillis(now.value + offset)

    /**
     * Builds a label whose owner is also its exit, at W 0 with no parent, epoch 1 and a GOOD link,
     * valid until 60 s after now unless told otherwise.
     */
    private fun w0(owner: NodeId, sequence: Long = 1, expires: Long = 60_000) =
        ExitLabel(owner, owner, GatewayEpoch(1), 0, null, WorstLinkClass.GOOD, sequence, at(expires))

    /**
     * The observation itself expires at now + 60 s, the same instant as a default w0 label.
     */
    private fun neighbor(label: ExitLabel, edge: WorstLinkClass = WorstLinkClass.GOOD) =
        SimpleV1DirectNeighborObservation(label, edge, at(60_000))

    /**
     * The hash is the given character repeated 64 times, so two leases for one epoch differ only
     * by this character; leases last 45 s by default.
     */
    private fun lease(node: NodeId, epoch: Long, hash: Char, expires: Long = 45_000) =
        VerifiedGatewayLease.fromValidatedServerHello(
            gatewayNodeId = node,
            leaseId = GatewayLeaseId("lease-$epoch"),
            leaseHash = ContentHash(hash.toString().repeat(64)),
            authorityKeyId = GatewayAuthorityKeyId("simple-v1-server-hello"),
            gatewayEpoch = GatewayEpoch(epoch),
            issuedAt = now,
            expiresAt = at(expires),
        )

    /**
     * Reports a validated internet path and an authenticated session for the node, lasting 120 s
     * unless a shorter session is asked for.
     */
    private fun evidence(node: NodeId, sessionExpires: Long = 120_000) = GatewayRuntimeEvidence(
        internetValidated = true,
        authenticatedSession = AuthenticatedGatewaySession.fromValidatedServerHello(
            node, GatewaySessionId("session-1"), now, at(sessionExpires),
        ),
    )

    @Test
    fun acceptedGatewayLeaseMakesTheLocalNodeItsOwnW0Exit() {
        val controller = SimpleV1ExitRouteController(local)
        val snapshot = controller.updateGatewayLease(evidence(local), lease(local, 1, 'a'), now)

        val label = controller.localExitLabel(now)!!
        assertEquals(local, label.exitNodeId)
        assertEquals(0, label.w)
        // The snapshot returned by updateGatewayLease carries the same label the controller
        // reports afterwards.
        assertEquals(label, snapshot.localLabel)
        assertEquals(SimpleV1AdvertisedGradient.W(0), controller.advertisementProjection(now).gradient)
        // Without internet the lease is refused and the node falls back to B.
        val cleared = controller.clearGatewayLease(now)
        assertEquals(GatewayLeaseDecision.Rejected(GatewayLeaseRejection.GATEWAY_INACTIVE), cleared.gatewayLeaseDecision)
        assertNull(controller.localExitLabel(now))
        assertEquals(SimpleV1AdvertisedGradient.B, controller.advertisementProjection(now).gradient)
    }

    @Test
    fun selectsAGatewayNeighborAsParentAndAdvertisesW1() {
        val controller = SimpleV1ExitRouteController(local)
        controller.observeNeighborExitLabel(neighbor(w0(exitA)), now)

        // The parent's label and the observation both expire at now + 60 s; the check at exactly
        // that instant below finds no parent, so an expiry equal to the current time already
        // counts as past.
        assertEquals(exitA, controller.selectedParent(now)!!.parentNodeId)
        val label = controller.localExitLabel(now)!!
        // W is one more than the parent's W 0.
        assertEquals(1, label.w)
        assertEquals(exitA, label.parentNodeId)
        val binding = controller.upstreamBinding(now)!!
        // The binding is accepted only when the peer actually connected is the selected parent.
        assertEquals(UpstreamTransferValidation.Accepted, controller.validateUpstreamTransfer(binding, exitA, now))
        assertEquals(
            UpstreamTransferValidation.Rejected(UpstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH),
            controller.validateUpstreamTransfer(binding, NodeId("other"), now),
        )
        // Once the parent's label expires the parent is lost.
        assertNull(controller.selectedParent(at(60_000)))
    }

    @Test
    fun capacityTrimmingSparesTheSelectedParentAndABetterLinkSwitchesAtOnce() {
        val controller = SimpleV1ExitRouteController(local, maximumNeighborLabels = 2)
        val relay = NodeId("relay-p")
        // A relay at W 1 that reaches exitA through exitA itself, seen over a WEAK edge; as the
        // only neighbour it becomes parent.
        val relayLabel = ExitLabel(relay, exitA, GatewayEpoch(1), 1, exitA, WorstLinkClass.GOOD, 1, at(60_000))
        controller.observeNeighborExitLabel(neighbor(relayLabel, WorstLinkClass.WEAK), now)
        assertEquals(relay, controller.selectedParent(now)!!.parentNodeId)
        // Two lower-W neighbours on the same link class: the relay stays selected during the
        // lower-W hold, so trimming to two labels must evict a newcomer, not the parent.
        controller.observeNeighborExitLabel(neighbor(w0(NodeId("gateway-b")), WorstLinkClass.WEAK), now)
        // With room for two labels, this third observation forces an eviction, so the count stays
        // at two.
        val snapshot = controller.observeNeighborExitLabel(neighbor(w0(NodeId("gateway-c")), WorstLinkClass.WEAK), now)
        assertEquals(2, snapshot.neighborCount)
        assertEquals(relay, controller.selectedParent(now)!!.parentNodeId)

        val gatewayD = NodeId("gateway-d")
        // A W 0 neighbour over a GOOD edge replaces the relay reached over a WEAK edge on the same
        // call, with no hold.
        controller.observeNeighborExitLabel(neighbor(w0(gatewayD)), now)
        assertEquals(gatewayD, controller.selectedParent(now)!!.parentNodeId)
    }

    @Test
    fun presencePulsePublishesTheLocalNodeAsDestinationOnItsExit() {
        val controller = SimpleV1ExitRouteController(local)
        // With no parent there is no exit to publish presence on.
        assertNull(controller.presencePulse(now))
        controller.observeNeighborExitLabel(neighbor(w0(exitA)), now)

        val pulse = controller.presencePulse(now)!!
        // Sequence 1, the parent's exit and epoch, and an expiry equal to the parent label's now +
        // 60 s.
        assertEquals(PresencePulse(local, 1, exitA, GatewayEpoch(1), at(60_000)), pulse)
        // Asked again 10 s later, the same pulse comes back unchanged, sequence included.
        assertEquals(pulse, controller.presencePulse(at(10_000)))
        // The node's own breadcrumb names itself as destination, at distance 0.
        assertEquals(0, controller.breadcrumb(local, now)!!.distanceToDestination)
    }

    @Test
    fun childBreadcrumbsGiveDownstreamRoutesThatNeverPointBack() {
        val controller = SimpleV1ExitRouteController(local)
        val child = NodeId("child-c")
        val destination = NodeId("dest-d")
        // The child reports dest-d at distance 1 with sequence 7, valid until now + 30 s.
        val childCrumb = DestinationBreadcrumb(child, destination, destination, 1, 7, exitA, GatewayEpoch(1), at(30_000))
        // The second time is when the direct link to the child ends, now + 20 s.
        controller.observeChildBreadcrumb(childCrumb, at(20_000), now)

        val route = controller.nextDownstream(destination, previousHopNodeId = null, now = now)!!
        // Distance grows by one hop to 2, sequence 7 is kept, and the route expires at the earlier
        // of the link's 20 s and the breadcrumb's 30 s.
        assertEquals(SimpleV1DownstreamRoute(destination, child, 2, 7, at(20_000)), route)
        // A transfer that came from the child is never routed back to it.
        assertNull(controller.nextDownstream(destination, previousHopNodeId = child, now = now))
        assertEquals(
            DownstreamTransferValidation.Rejected(DownstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH),
            controller.validateDownstreamTransfer(destination, NodeId("other"), null, now),
        )
        // The route ends with the direct link to the child.
        assertNull(controller.nextDownstream(destination, null, at(20_000)))
        // Relearning the route first shows that removeDirectNeighbor, not expiry, is what clears
        // it below.
        controller.observeChildBreadcrumb(childCrumb, at(20_000), now)
        controller.removeDirectNeighbor(child, now)
        assertNull(controller.nextDownstream(destination, null, now))
    }

    @Test
    fun gatewayLeaseAuthorityBoundsW0ToTheSessionAndKeepsTheReplayFloor() {
        val authority = CoreSimpleV1GatewayLeaseAuthority()
        val first = lease(local, 2, 'a')
        // The session ends at now + 30 s, before the lease's now + 45 s; the last argument, 5,
        // becomes the root label's sequence.
        val accepted = authority.evaluate(local, evidence(local, sessionExpires = 30_000), first, now, GatewayLeaseReplayFloor.Empty, 5)
        assertTrue(accepted.decision is GatewayLeaseDecision.Accepted)
        assertEquals(GatewayLeaseReplayFloor.accepted(first), accepted.replayFloor)
        assertEquals(5L, accepted.rootLabel!!.sequence)
        // The root label ends with the shorter of session and lease.
        assertEquals(at(30_000), accepted.rootLabel.expiresAt)

        // The same epoch under another hash, or an older epoch, is refused without moving the floor.
        val equivocated = authority.evaluate(local, evidence(local), lease(local, 2, 'b'), now, accepted.replayFloor, 6)
        assertEquals(GatewayLeaseDecision.Rejected(GatewayLeaseRejection.EQUIVOCATED_EPOCH), equivocated.decision)
        assertEquals(accepted.replayFloor, equivocated.replayFloor)
        assertNull(equivocated.rootLabel)
        val stale = authority.evaluate(local, evidence(local), lease(local, 1, 'c'), now, accepted.replayFloor, 6)
        assertEquals(GatewayLeaseDecision.Rejected(GatewayLeaseRejection.STALE_EPOCH), stale.decision)
        // A lease naming another node is refused even though its epoch 3 is newer.
        val foreign = authority.evaluate(local, evidence(local), lease(exitA, 3, 'c'), now, accepted.replayFloor, 6)
        assertEquals(GatewayLeaseDecision.Rejected(GatewayLeaseRejection.SUBJECT_MISMATCH), foreign.decision)
        // A newer epoch raises the floor.
        val newer = lease(local, 3, 'd')
        // Evaluated against the floor left by epoch 2, epoch 3 is accepted.
        val renewed = authority.evaluate(local, evidence(local), newer, now, accepted.replayFloor, 6)
        assertEquals(GatewayLeaseReplayFloor.accepted(newer), renewed.replayFloor)
    }
}
