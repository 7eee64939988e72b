/*
 * Tests the pairing steps between two nodes. PairContentionResolver picks mutually selected
 * proposals from all advertisements, PairDialPolicy decides whether the local node may dial,
 * OpenSessionValidator checks the opening exchange against the proposal and grant, and
 * PairSessionBudgetState caps what a session may carry. The fixtures revolve around proposal a→b
 * at layer N, expiring at 10_000, which b grants at generation 2. Checks are made at 1_000 with
 * boot ids for a, b and c.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairSessionTest {
    private val a = NodeId("a")
    private val b = NodeId("b")
    private val now = at(1_000)
    private val bootIds = boots("a", "b", "c")
    private val ab = proposal("a", "b")
    private val abAdvert = PairAdvertisement.proposal(ab)
    /**
     * The grant is b's advertisement accepting proposal ab; the binding built from it includes
     * generation 2.
     */
    private val abGrant = PairAdvertisement.grant(ab, generation = 2)

    private fun resolve(vararg adverts: PairAdvertisement, boots: Map<NodeId, IncarnationId> = bootIds) =
        PairContentionResolver.resolve(adverts.toList(), boots, now)

    /**
     * Idle advertisements expire at 10_000; a higher generation lets a node's idle state replace
     * its earlier proposal.
     */
    private fun idle(node: String, generation: Long = 1) = PairAdvertisement.idle(NodeId(node), IncarnationId("boot-$node"), generation, at(10_000))

    @Test
    fun contentionPicksMutualPairAndGrantedRequesterMayDial() {
        val cb = PairAdvertisement.proposal(proposal("c", "b", layer = MessageLayer.P))
        // Both a and c propose to idle b, and a's N-layer proposal wins over c's P-layer one.
        assertEquals(listOf(ab), resolve(abAdvert, idle("b"), cb).mutuallySelectedProposals)

        val granted = resolve(abAdvert, abGrant, cb)
        assertEquals(listOf(ab), granted.mutuallySelectedProposals)
        assertEquals(
            PairDialDecision.Allowed(a, b, ab.ticketId),
            PairDialPolicy.evaluate(a, abAdvert, abGrant, granted, bootIds, now),
        )
    }

    @Test
    fun contentionHonoursLayerOrderBusyNodesAndWithdrawnProposals() {
        val urgent = proposal("c", "b", layer = MessageLayer.U)
        // c's U-layer proposal outranks a's N proposal for target b.
        assertEquals(listOf(urgent), resolve(abAdvert, idle("b"), PairAdvertisement.proposal(urgent)).mutuallySelectedProposals)
        val busy = PairAdvertisement.busy(b, IncarnationId("boot-b"), 1, at(10_000))
        // A busy target joins no pair.
        assertEquals(emptyList<PairProposal>(), resolve(abAdvert, busy).mutuallySelectedProposals)
        // A grant for a proposal its requester no longer advertises is not active and blocks its granter.
        val cb = PairAdvertisement.proposal(proposal("c", "b"))
        // a's idle advertisement at generation 2 replaces its proposal, so b is free and c→b is
        // chosen.
        assertEquals(listOf(proposal("c", "b")), resolve(idle("a", generation = 2), abAdvert, idle("b"), cb).mutuallySelectedProposals)
        assertEquals(emptyList<PairProposal>(), resolve(idle("a", generation = 2), abAdvert, abGrant, cb).mutuallySelectedProposals)
        // Without a known boot id for b, the proposal to b is not selected.
        assertEquals(emptyList<PairProposal>(), resolve(abAdvert, idle("b"), boots = boots("a", "c")).mutuallySelectedProposals)
    }

    @Test
    fun dialRejectsWrongRoleStaleAdvertsAndMismatchedGrant() {
        val granted = resolve(abAdvert, abGrant)
        fun dial(local: NodeId = a, grant: PairAdvertisement = abGrant, resolution: PairContentionResolution = granted, boots: Map<NodeId, IncarnationId> = bootIds, time: Long = 1_000) =
            PairDialPolicy.evaluate(local, abAdvert, grant, resolution, boots, at(time))
        fun rejected(reason: PairDialRejection) = PairDialDecision.Rejected(reason)

        // In order: b is the target, not the requester; a resolution without b's grant is not
        // current; b's boot id changed; the clock reached the proposal expiry at 10_000; and a
        // grant for c→b does not match proposal a→b.
        assertEquals(rejected(PairDialRejection.NOT_REQUESTER), dial(local = b))
        assertEquals(rejected(PairDialRejection.GRANT_NOT_CURRENT), dial(resolution = resolve(abAdvert, idle("b"))))
        assertEquals(rejected(PairDialRejection.BOOT_MISMATCH), dial(boots = boots("a") + (b to IncarnationId("boot-b2"))))
        assertEquals(rejected(PairDialRejection.EXPIRED), dial(time = 10_000))
        val cbGrant = PairAdvertisement.grant(proposal("c", "b"), generation = 2)
        assertEquals(rejected(PairDialRejection.GRANT_MISMATCH), dial(grant = cbGrant, resolution = resolve(abAdvert, cbGrant)))
    }

    @Test
    fun openSessionAcceptsOnlyOfferedWorkBetweenTheBoundPeers() {
        val entry = OpenManifestEntry(ManifestWorkId("w1"), hash('a'), 100, MessageLayer.N)
        // Each side reports its connected peer as the other node. Only the requester offers w1,
        // and only the target accepts it.
        val exchange = OpenExchange(
            OpenSessionBinding.from(abAdvert, abGrant), requesterConnectedPeerNodeId = b, targetConnectedPeerNodeId = a,
            requesterManifest = OpenManifest(listOf(entry)), targetManifest = OpenManifest.empty(),
            acceptedByRequester = emptySet(), acceptedByTarget = setOf(entry.workId), requesterControlBytes = 10, targetControlBytes = 10,
        )
        fun validate(e: OpenExchange = exchange, proposalAdvert: PairAdvertisement = abAdvert, grant: PairAdvertisement = abGrant, boots: Map<NodeId, IncarnationId> = bootIds, time: Long = 1_000) =
            OpenSessionValidator.validate(e, proposalAdvert, grant, boots, at(time))
        fun rejected(reason: OpenRejection) = OpenValidation.Rejected(reason)

        assertEquals(OpenValidation.Accepted, validate())
        // In order: an idle advert where a proposal is expected; a grant expiring exactly at the
        // clock; boots missing a; and a grant at generation 3 not matching a binding made at 2.
        assertEquals(rejected(OpenRejection.PROPOSAL_MODE_MISMATCH), validate(proposalAdvert = idle("a")))
        assertEquals(rejected(OpenRejection.GRANT_EXPIRED), validate(grant = PairAdvertisement.grant(ab, 2, at(5_000)), time = 5_000))
        assertEquals(rejected(OpenRejection.REQUESTER_BOOT_MISMATCH), validate(boots = boots("b")))
        assertEquals(rejected(OpenRejection.BINDING_MISMATCH), validate(grant = PairAdvertisement.grant(ab, generation = 3)))
        assertEquals(rejected(OpenRejection.REQUESTER_CONNECTED_PEER_MISMATCH), validate(exchange.copy(requesterConnectedPeerNodeId = NodeId("c"))))
        // Acceptances must name work the other side offered: the target's w2 was never offered,
        // and the requester cannot accept w1 because the target offered nothing.
        assertEquals(rejected(OpenRejection.TARGET_ACCEPTED_UNOFFERED_WORK), validate(exchange.copy(acceptedByTarget = setOf(ManifestWorkId("w2")))))
        assertEquals(rejected(OpenRejection.REQUESTER_ACCEPTED_UNOFFERED_WORK), validate(exchange.copy(acceptedByRequester = setOf(entry.workId))))
        // Manifests refuse duplicate entries, and construction itself refuses 32_769 control
        // bytes.
        assertThrows(IllegalArgumentException::class.java) { OpenManifest(listOf(entry, entry)) }
        assertThrows(IllegalArgumentException::class.java) { exchange.copy(targetControlBytes = 32_769) }
    }

    private fun SessionBudgetAdmission.state() = (this as SessionBudgetAdmission.Accepted).state

    private fun budgetRejected(reason: SessionBudgetRejection) = SessionBudgetAdmission.Rejected(reason)

    @Test
    fun sessionBudgetCountsRecordsBytesAndTime() {
        // The budget is bound to peer b and starts at 1_000, so it counts time from there.
        val start = PairSessionBudgetState.start(b, now)
        val one = start.admit(b, 1_000, SessionTransferKind.SELECTED_LAYER, at(1_100)).state()
        assertEquals(1 to 1_000, one.dataRecords to one.dataBytes)

        fun admit(state: PairSessionBudgetState = start, bytes: Int = 1, time: Long = 1_000, peer: NodeId = b) =
            state.admit(peer, bytes, SessionTransferKind.SELECTED_LAYER, at(time))
        assertEquals(budgetRejected(SessionBudgetRejection.PEER_MISMATCH), admit(peer = a))
        assertEquals(budgetRejected(SessionBudgetRejection.CLOCK_MOVED_BACKWARDS), admit(time = 999))
        // 8_999 is admitted and 9_000 is refused, so the session lasts under 8_000 ms from start.
        admit(time = 8_999).state()
        assertEquals(budgetRejected(SessionBudgetRejection.SESSION_TIME_LIMIT), admit(time = 9_000))
        // 256_000 + 6_144 = 262_144 bytes fits; one byte more exceeds the session byte cap.
        val big = admit(bytes = 256_000).state()
        admit(big, bytes = 6_144).state()
        assertEquals(budgetRejected(SessionBudgetRejection.SESSION_BYTE_LIMIT), admit(big, bytes = 6_145))
        val full = (1..PairSessionCaps.MAX_DATA_RECORDS).fold(start) { state, _ -> admit(state).state() }
        assertEquals(budgetRejected(SessionBudgetRejection.SESSION_RECORD_LIMIT), admit(full))
        // Piggyback transfers also count against the data-record cap, so a full session refuses
        // them too.
        assertEquals(
            budgetRejected(SessionBudgetRejection.SESSION_RECORD_LIMIT),
            full.admit(b, 1, SessionTransferKind.SAME_PEER_PIGGYBACK, now),
        )
    }

    @Test
    fun piggybackHasItsOwnWindowRecordAndByteBudget() {
        fun piggyback(state: PairSessionBudgetState, bytes: Int = 1, time: Long = 2_000) =
            state.admit(b, bytes, SessionTransferKind.SAME_PEER_PIGGYBACK, at(time))
        // The piggyback window opens at the first piggyback (2_000), not at session start. 2_999
        // still fits and 3_000 does not.
        val first = piggyback(PairSessionBudgetState.start(b, now)).state()
        assertEquals(at(2_000), first.piggybackStartedAt)

        assertEquals(budgetRejected(SessionBudgetRejection.PIGGYBACK_TIME_LIMIT), piggyback(first, time = 3_000))
        val four = (2..PairSessionCaps.MAX_PIGGYBACK_RECORDS).fold(first) { state, _ -> piggyback(state, time = 2_999).state() }
        assertEquals(budgetRejected(SessionBudgetRejection.PIGGYBACK_RECORD_LIMIT), piggyback(four))
        val filled = piggyback(PairSessionBudgetState.start(b, now), bytes = PairSessionCaps.MAX_PIGGYBACK_BYTES).state()
        assertEquals(budgetRejected(SessionBudgetRejection.PIGGYBACK_BYTE_LIMIT), piggyback(filled))
        // Selected-layer transfers stay outside the piggyback budget.
        filled.admit(b, 1, SessionTransferKind.SELECTED_LAYER, at(4_000)).state()
    }
}
