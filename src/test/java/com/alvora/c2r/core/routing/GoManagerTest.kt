/*
 * Tests GoScheduler, which tiles a route into epochs, and GoManager, which runs one epoch's batch
 * from start through flush, drain, close or abort to group release. The policy allows 1_000 ms of
 * quiet grace, a target of 2 records, hard caps of 3 records and 1_000 bytes, and a maximum dwell
 * of 5_000 ms. started() opens the first epoch of a revision-3 plan at time 1_000. Each test then
 * feeds commits, custody and removal events and calls decide with a clock that never moves
 * backwards. The same manager can start the next epoch only after the group is released.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.Priority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GoManagerTest {
    private val route = listOf("a", "b", "c", "d", "e").map(::NodeId)
    private val policy = GoManagerPolicy(
        quietGrace = DurationMillis(1_000), targetBatchCount = 2, hardBatchCount = 3,
        hardBatchBytes = 1_000, maximumDwell = DurationMillis(5_000),
    )

    /**
     * The schedule window runs from 1_000 to 60_000; test abortsNeedForcedRemovalBeforeNextEpoch
     * shows the epoch expiring at 60_000.
     */
    private fun schedule(revision: Long = 3, eligible: Set<NodeId> = emptySet()) =
        GoScheduler.plan(GoScheduleId("sched-1"), revision, route, at(1_000), at(60_000), eligible)

    private fun started(): GoManager =
        GoManager(policy).apply { start(schedule().epochs.first(), meshGeneration = 7, now = at(1_000)) }

    private fun GoManager.decision(now: Long) = decide(at(now)).let { it.action to it.reason }

    @Test
    fun schedulerTilesRouteWithThreeNodeEpochsWherePossible() {
        // Route a‑b‑c‑d‑e with only b eligible gives: b owning a and c in three-node mode, then d
        // owning c as a pairwise fallback, then e owning d for the odd tail. This saves one
        // formation.
        val plan = schedule(eligible = setOf(NodeId("b")))

        assertEquals(listOf(GoEpochMode.THREE_NODE, GoEpochMode.PAIRWISE, GoEpochMode.PAIRWISE), plan.epochs.map { it.mode })
        assertEquals(
            listOf(PairwiseReason.NONE, PairwiseReason.THREE_NODE_UNAVAILABLE, PairwiseReason.ODD_ROUTE_TAIL),
            plan.epochs.map { it.pairwiseReason },
        )
        assertEquals(listOf("b", "d", "e"), plan.epochs.map { it.groupOwnerNodeId.value })
        assertEquals(listOf(listOf("a", "c"), listOf("c"), listOf("d")), plan.epochs.map { e -> e.clientNodeIds.map { it.value } })
        assertEquals(1, plan.expectedFormationSavings)
        assertTrue(plan.usesPairwiseFallback)
    }

    @Test
    fun schedulerRejectsLoopsAndEligibilityOffRoute() {
        assertThrows(IllegalArgumentException::class.java) {
            // The route repeats "a", which makes a loop. The next case names an eligible node, z,
            // that is not on the route.
            GoScheduler.plan(GoScheduleId("s"), 0, route + NodeId("a"), at(1), at(2))
        }
        assertThrows(IllegalArgumentException::class.java) {
            GoScheduler.plan(GoScheduleId("s"), 0, route, at(1), at(2), setOf(NodeId("z")))
        }
    }

    @Test
    fun managerRunsBatchThroughQuietDrainToRelease() {
        val manager = started()
        assertEquals(GoRecordCommitOutcome.ACCEPTED, manager.recordCommitted(Priority.NORMAL, 100, at(1_100)))
        // One record is below the target of 2, so the group keeps receiving.
        assertEquals(GoAction.KEEP to GoDecisionReason.RECEIVING, manager.decision(1_200))
        manager.recordCommitted(Priority.LOW, 100, at(1_300))
        assertEquals(GoAction.FLUSH to GoDecisionReason.TARGET_BATCH, manager.decision(1_300))
        // The last commit was at 1_300 and quiet grace is 1_000, so 2_300 triggers the quiet
        // drain. Asking again at the same time reports CUSTODY_PENDING, because neither record has
        // been accepted into custody. Group removal is refused while that holds.
        assertEquals(GoAction.DRAIN to GoDecisionReason.QUIET_TIMEOUT, manager.decision(2_300))
        assertEquals(GoAction.DRAIN to GoDecisionReason.CUSTODY_PENDING, manager.decision(2_300))
        assertFalse(manager.beginGroupRemoval(at(2_400)))

        // Once custody covers both records, the group may close. Removal then moves through
        // waiting and confirmation to release, and the manager becomes reusable for epoch 1.
        manager.recordCustodyAccepted(recordCount = 2, urgentRecordCount = 0)
        assertEquals(GoAction.CLOSE to GoDecisionReason.READY_TO_CLOSE, manager.decision(2_500))
        assertTrue(manager.beginGroupRemoval(at(2_500)))
        assertEquals(GoAction.CLOSE to GoDecisionReason.WAITING_FOR_GROUP_REMOVAL, manager.decision(2_600))
        manager.confirmGroupRemoved()
        assertTrue(manager.decide(at(2_700)).isGroupReleased)
        manager.start(schedule().epochs[1], meshGeneration = 7, now = at(2_800))
        assertEquals(GoGroupLifecycle.ACTIVE, manager.lifecycle())
    }

    @Test
    fun urgentFlushAndHeartbeatsDoNotPostponeQuietTimeout() {
        val manager = started()
        // A HIGH-priority commit forces an immediate flush with URGENT_PRIORITY, without waiting
        // for the batch target.
        manager.recordCommitted(Priority.HIGH, 10, at(1_100))
        val urgent = manager.decide(at(1_100))
        assertEquals(GoDecisionReason.URGENT_PRIORITY, urgent.reason)
        assertTrue(urgent.flushRequired)

        manager.recordCommitted(Priority.NORMAL, 10, at(1_200))
        // The heartbeat at 2_100 does not restart the quiet timer. 1_200 + 1_000 = 2_200 still
        // times out: first with FLUSH for the unflushed record, then with DRAIN.
        manager.recordHeartbeat(at(2_100))
        assertEquals(GoAction.FLUSH to GoDecisionReason.QUIET_TIMEOUT, manager.decision(2_200))
        assertEquals(GoAction.DRAIN to GoDecisionReason.QUIET_TIMEOUT, manager.decision(2_200))
        // A commit during a quiet drain reopens the group.
        assertEquals(GoRecordCommitOutcome.ACCEPTED, manager.recordCommitted(Priority.NORMAL, 10, at(2_300)))
        assertEquals(GoGroupLifecycle.ACTIVE, manager.lifecycle())
    }

    @Test
    fun hardLimitsDrainWithoutCancelAndDeferFurtherRecords() {
        val counted = started()
        // Three records reach the hard count of 3, so the fourth is deferred to the next epoch.
        // The deferral at 1_200 brings the deferred count to 2.
        repeat(3) { counted.recordCommitted(Priority.NORMAL, 10, at(1_100)) }
        assertEquals(GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH, counted.recordCommitted(Priority.NORMAL, 10, at(1_100)))
        val drain = counted.decide(at(1_100))
        assertEquals(GoAction.DRAIN to GoDecisionReason.HARD_COUNT, drain.action to drain.reason)
        assertTrue(drain.flushRequired)
        assertEquals(GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH, counted.recordCommitted(Priority.NORMAL, 10, at(1_200)))
        assertEquals(2, counted.deferredRecordCount())

        val sized = started()
        // 900 + 200 would pass 1_000 bytes, so that record is deferred. A single 1_001-byte record
        // can never fit any batch and is rejected permanently. The manager then reports HARD_BYTES
        // while holding 900 bytes.
        sized.recordCommitted(Priority.NORMAL, 900, at(1_100))
        assertEquals(GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH, sized.recordCommitted(Priority.NORMAL, 200, at(1_100)))
        assertEquals(
            GoRecordCommitOutcome.PERMANENTLY_REJECTED_EXCEEDS_BATCH_BYTE_LIMIT,
            sized.recordCommitted(Priority.NORMAL, 1_001, at(1_100)),
        )
        assertEquals(GoAction.DRAIN to GoDecisionReason.HARD_BYTES, sized.decision(1_100))

        val dwelling = started()
        dwelling.recordCommitted(Priority.NORMAL, 10, at(1_100))
        // Dwell is measured from the epoch start at 1_000 (6_000 − 1_000 = 5_000), not from the
        // commit at 1_100. It wins over the quiet timeout that also elapsed.
        assertEquals(GoAction.DRAIN to GoDecisionReason.MAX_DWELL, dwelling.decision(6_000))
    }

    @Test
    fun abortsNeedForcedRemovalBeforeNextEpoch() {
        val manager = started()
        // Revision 4 differs from the schedule's revision 3, so decide aborts and requires forced
        // removal. The next epoch cannot start until removal is done, and removal is refused while
        // a radio operation is active.
        manager.observeRouteRevision(4)
        val abort = manager.decide(at(1_100))
        assertEquals(GoAction.ABORT to GoDecisionReason.ROUTE_REVISION_CHANGED, abort.action to abort.reason)
        assertTrue(abort.requiresForcedRemoval)
        assertThrows(IllegalStateException::class.java) {
            manager.start(schedule().epochs[1], meshGeneration = 7, now = at(1_200))
        }
        manager.setRadioOperationActive(true)
        assertFalse(manager.beginGroupRemoval(at(1_200)))
        manager.setRadioOperationActive(false)
        assertTrue(manager.beginGroupRemoval(at(1_200)))

        val expiring = started()
        // Reaching the schedule's end at 60_000 aborts with EPOCH_EXPIRED. A later decide at an
        // earlier time throws, because time must not go backwards.
        assertEquals(GoAction.ABORT to GoDecisionReason.EPOCH_EXPIRED, expiring.decision(60_000))
        assertThrows(IllegalArgumentException::class.java) { expiring.decide(at(59_999)) }
    }
}
