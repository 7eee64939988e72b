/*
 * Tests the upward exit gradient toward gateway gw. An accepted gateway lease yields a root label
 * with w 0; each node picks a direct neighbour's label as parent and advertises a w one higher;
 * upstream transfers must go to that bound parent. ExitParentSelector takes an ExitParentState and
 * returns a new one with each decision, so the tests pass each result into the next select. The
 * reason code and revision on each decision show why the parent stayed or changed.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExitRouteTest {
    private val selector = ExitParentSelector()
    private val me = NodeId("me")
    private val gw = NodeId("gw")

    /**
     * A w of 0 always gets a null parent, as a root label has; every label built here reports a
     * GOOD worst link.
     */
    private fun label(owner: String, w: Int, parent: String? = "gw", epoch: Long = 1, expires: Long = 50_000) =
        ExitLabel(NodeId(owner), gw, GatewayEpoch(epoch), w, if (w == 0) null else parent?.let(::NodeId), WorstLinkClass.GOOD, 1, at(expires))

    /**
     * Wraps a label as seen from a direct neighbour, with the class of that edge and the time
     * direct contact expires.
     */
    private fun seen(label: ExitLabel, edge: WorstLinkClass = WorstLinkClass.GOOD, directExpires: Long = 40_000) =
        DirectNeighborExitLabel(label, edge, at(directExpires))

    /**
     * Evaluates the lease at 2_000 with an empty replay floor and builds gw's root label;
     * requireNotNull fails the test if none results.
     */
    private fun rootLabel(): ExitLabel {
        val lease = lease()
        val decision = GatewayLeaseEvaluator().evaluate(gw, gatewayEvidence(), lease, at(2_000), GatewayLeaseReplayFloor.Empty)
        return requireNotNull(ExitRootPolicy.labelFor(lease, decision, sequence = 1, now = at(2_000)))
    }

    private fun select(local: NodeId, previous: ExitParentState, now: Long, vararg observations: DirectNeighborExitLabel) =
        selector.select(local, observations.toList(), previous, at(now))

    @Test
    fun gatewayLeaseRootsTheGradientAndChildrenAdvertiseOneHopMore() {
        val root = rootLabel()
        assertEquals(listOf(0, null, gw), listOf(root.w, root.parentNodeId, root.exitNodeId))

        // a, seeing only the root, takes it as its first parent and advertises w 1 with gw as
        // parent; me, seeing a's label, then gets w 2 via a.
        val first = select(NodeId("a"), ExitParentState(), 2_000, seen(root))
        assertEquals(ExitParentDecisionReason.FIRST_PARENT, first.reason)
        val advertised = requireNotNull(first.state.selected).toExitLabel(NodeId("a"), sequence = 1)
        assertEquals(listOf(1, gw), listOf(advertised.w, advertised.parentNodeId))

        val second = select(me, ExitParentState(), 2_000, seen(advertised))
        assertEquals(listOf(NodeId("a"), 2), requireNotNull(second.state.selected).let { listOf(it.parentNodeId, it.w) })
    }

    @Test
    fun rootLabelOnlyForTheExactAcceptedUnexpiredLease() {
        val lease = lease()
        // An Accepted decision whose replay floor belongs to another lease.
        val otherFloor = GatewayLeaseDecision.Accepted(GatewayLeaseReplayFloor.accepted(lease(digit = 'b')))
        val accepted = GatewayLeaseDecision.Accepted(GatewayLeaseReplayFloor.accepted(lease))
        // A rejected decision, a floor for another lease and a time at which the lease has expired
        // each give no label.
        assertNull(ExitRootPolicy.labelFor(lease, GatewayLeaseDecision.Rejected(GatewayLeaseRejection.EXPIRED), 1, at(2_000)))
        assertNull(ExitRootPolicy.labelFor(lease, otherFloor, 1, at(2_000)))
        assertNull(ExitRootPolicy.labelFor(lease, accepted, 1, at(100_000)))
    }

    @Test
    fun lowerWParentIsTakenOnlyAfterTheHoldButBetterLinkSwitchesAtOnce() {
        // The current parent b is at w 2; c offers w 1 over an equally good link.
        val far = seen(label("b", 2, parent = "x"))
        val near = seen(label("c", 1))
        val current = select(me, ExitParentState(), 10_000, far).state

        // A lower w does not switch at once; a hold starts at 10_000.
        val started = select(me, current, 10_000, far, near)
        assertEquals(ExitParentDecisionReason.LOWER_W_HOLD_STARTED, started.reason)
        // At 11_999 the hold is still running and b stays parent.
        val holding = select(me, started.state, 11_999, far, near)
        assertEquals(ExitParentDecisionReason.LOWER_W_HOLDING, holding.reason)
        assertEquals(NodeId("b"), holding.state.selected?.parentNodeId)
        // At 12_000, 2_000 ms after the hold began, c is taken and the revision becomes 2.
        val stable = select(me, holding.state, 12_000, far, near)
        assertEquals(ExitParentDecisionReason.LOWER_W_STABLE, stable.reason)
        assertEquals(listOf(NodeId("c"), 2L), listOf(stable.state.selected?.parentNodeId, stable.state.revision))

        // With the current parent behind a USABLE edge, d behind a GOOD edge is taken at once,
        // even though its w 5 is much higher.
        val weakCurrent = select(me, ExitParentState(), 10_000, seen(label("b", 2, parent = "x"), WorstLinkClass.USABLE)).state
        val better = select(me, weakCurrent, 10_000, seen(label("b", 2, parent = "x"), WorstLinkClass.USABLE), seen(label("d", 5)))
        assertEquals(ExitParentDecisionReason.BETTER_WORST_LINK, better.reason)
    }

    @Test
    fun staleLoopingAndMaximalLabelsAreNotParents() {
        val current = select(me, ExitParentState(), 1_000, seen(label("b", 2))).state
        // b's direct contact expires at 5_000, which is now; c names me as its parent; d's w is
        // already MAX_W, so no child could go one higher.
        val unusable = arrayOf(
            seen(label("b", 2), directExpires = 5_000),
            seen(label("c", 1, parent = "me")),
            seen(label("d", ExitLabel.MAX_W)),
        )
        val lost = select(me, current, 5_000, *unusable)
        assertEquals(ExitParentDecisionReason.PARENT_LOST, lost.reason)
        // Losing the parent clears the selection and moves the revision from 1 to 2.
        assertEquals(null to 2L, lost.state.selected to lost.state.revision)
        // With nothing selected before, the same inputs report NO_ROUTE instead of PARENT_LOST.
        assertEquals(ExitParentDecisionReason.NO_ROUTE, select(me, lost.state, 5_000, *unusable).reason)
    }

    @Test
    fun upstreamTransferNeedsTheBoundDirectParentWithLowerW() {
        val root = rootLabel()
        val state = select(me, ExitParentState(), 2_000, seen(root)).state
        // Captures me's route at this moment; later checks compare the state against this binding.
        val binding = UpstreamRouteBinding.from(me, state)
        fun check(parent: DirectNeighborExitLabel? = seen(root), peer: NodeId = gw, s: ExitParentState = state) =
            UpstreamTransferValidator.validateConnectedTransfer(binding, s, parent, peer, at(3_000))

        assertEquals(UpstreamTransferValidation.Accepted, check())
        // A proposal naming the bound parent gw as next hop passes; one naming x does not.
        assertEquals(UpstreamTransferValidation.Accepted, UpstreamTransferValidator.validateProposal(binding, proposal("me", "gw")))
        fun rejected(reason: UpstreamTransferRejection) = UpstreamTransferValidation.Rejected(reason)
        assertEquals(rejected(UpstreamTransferRejection.PROPOSAL_NEXT_HOP_MISMATCH), UpstreamTransferValidator.validateProposal(binding, proposal("me", "x")))
        // Selecting with no observations loses the parent.
        val lost = select(me, state, 3_000).state
        assertEquals(rejected(UpstreamTransferRejection.PARENT_LOST), check(s = lost))
        // Re-selecting the same root gives a new revision, so the old binding no longer matches
        // even though the parent is the same.
        assertEquals(rejected(UpstreamTransferRejection.ROUTE_REVISION_MISMATCH), check(s = select(me, lost, 3_000, seen(root)).state))
        assertEquals(rejected(UpstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH), check(peer = NodeId("x")))
        // Direct contact that ends at 3_000, which is now, no longer counts.
        assertEquals(rejected(UpstreamTransferRejection.PARENT_NOT_DIRECT), check(parent = seen(root, directExpires = 3_000)))
        // A label from gw at epoch 2 is for a different gateway epoch than the bound route.
        assertEquals(rejected(UpstreamTransferRejection.EXIT_MISMATCH), check(parent = seen(label("gw", 0, epoch = 2))))
        // A parent advertising w 1 is not lower than me's own w 1.
        assertEquals(rejected(UpstreamTransferRejection.NON_DECREASING_W), check(parent = seen(label("gw", 1, parent = "x"))))
    }
}
