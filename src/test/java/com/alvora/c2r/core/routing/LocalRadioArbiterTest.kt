/*
 * Tests LocalRadioArbiter, whose next function takes the current state, the pending demands,
 * whether a field test is waiting, and the time. It returns a decision carrying the successor
 * state, so the tests thread that state through repeated calls. Selection order seen here: urgent
 * demands first, then at most one overdue demand between ordinary turns, then a weighted ordinary
 * cycle over layers and peers. Field tests run only when nothing is eligible. Peer cooldowns and
 * field-test quanta are separate bounded states, also checked here.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalRadioArbiterTest {
    private val arbiter = LocalRadioArbiter()

    /**
     * Every demand is outbound and queued at 100 unless stated; overdueSince is null for demands
     * that are not overdue.
     */
    private fun demand(id: String, peer: String, layer: MessageLayer, queuedAt: Long = 100, overdueSince: Long? = null) =
        RadioDemand(
            ArbiterDemandId(id), NodeId(peer), layer, RadioDemandDirection.OUTBOUND, at(queuedAt),
            overdueSince?.let(::at),
        )

    /**
     * The cast throws if the arbiter returned FieldTest or Idle, so tests that use it assert an
     * operational pick.
     */
    private fun RadioArbiterDecision.selected() = (this as RadioArbiterDecision.Operational).selection

    @Test
    fun urgentDemandIsServedFirstWithoutMovingTheCycle() {
        val demands = listOf(demand("n1", "b", MessageLayer.N), demand("u1", "a", MessageLayer.U))

        // U beats N even though a field test is waiting, and the ordinary cursor stays at 0, so
        // urgent service does not use up a turn of the cycle.
        val decision = arbiter.next(LocalRadioArbiterState(), demands, fieldTestWaiting = true, now = at(1_000))

        assertEquals("u1", decision.selected().demand.demandId.value)
        assertEquals(OperationalSelectionReason.URGENT, decision.selected().reason)
        assertEquals(0, decision.state.ordinaryCursor)
    }

    @Test
    fun ordinaryCycleServesLayersFourTwoOneAndPeersRoundRobin() {
        val demands = listOf(
            demand("n1", "b1", MessageLayer.N), demand("n2", "b2", MessageLayer.N),
            demand("p1", "c", MessageLayer.P), demand("d1", "e", MessageLayer.D),
        )
        var state = LocalRadioArbiterState()
        // With two N peers, one P and one D, eight calls give N four turns, P two and D one per
        // seven-slot cycle. N alternates between peers b1 and b2, and the eighth call starts the
        // cycle again at n1.
        val served = (1..8).map {
            val decision = arbiter.next(state, demands, fieldTestWaiting = false, now = at(1_000))
            state = decision.state
            decision.selected().demand.demandId.value
        }
        assertEquals(listOf("n1", "n2", "n1", "n2", "p1", "p1", "d1", "n1"), served)
    }

    @Test
    fun overdueDemandIsServedAtMostOnceInARow() {
        val demands = listOf(demand("n1", "b", MessageLayer.N), demand("p1", "c", MessageLayer.P, overdueSince = 500))
        var state = LocalRadioArbiterState()
        // p1, overdue since 500, gets every other turn: the overdue pick is never repeated back to
        // back, so ordinary work still advances.
        val reasons = (1..3).map {
            val decision = arbiter.next(state, demands, fieldTestWaiting = false, now = at(1_000))
            state = decision.state
            decision.selected().demand.demandId.value to decision.selected().reason
        }
        assertEquals(
            listOf(
                "p1" to OperationalSelectionReason.BOUNDED_OVERDUE,
                "n1" to OperationalSelectionReason.ORDINARY_CYCLE,
                "p1" to OperationalSelectionReason.BOUNDED_OVERDUE,
            ),
            reasons,
        )
    }

    @Test
    fun cooledPeerIsSkippedUntilCappedCooldownEndsAndFieldTestOnlyWhenNothingEligible() {
        val demands = listOf(demand("n1", "b", MessageLayer.N))
        // A 60_000 ms request from 1_000 is capped: at 30_999 peer b is still cooling and at
        // 31_000 it is not. While b's only demand is blocked, the arbiter returns FieldTest if one
        // is waiting, otherwise Idle.
        val cooled = arbiter.withPeerCooldown(LocalRadioArbiterState(), NodeId("b"), at(1_000), requestedDuration = 60_000)

        val waiting = arbiter.next(cooled, demands, fieldTestWaiting = true, now = at(30_999))
        assertTrue(waiting is RadioArbiterDecision.FieldTest)
        assertEquals(at(30_999), (waiting as RadioArbiterDecision.FieldTest).quantum.startedAt)
        assertTrue(arbiter.next(cooled, demands, fieldTestWaiting = false, now = at(30_999)) is RadioArbiterDecision.Idle)

        val resumed = arbiter.next(cooled, demands, fieldTestWaiting = true, now = at(31_000))
        assertEquals("n1", resumed.selected().demand.demandId.value)
        // The expired cooldown entry is removed from the map when the peer resumes.
        assertTrue(resumed.state.cooldownUntilByPeer.isEmpty())
    }

    @Test
    fun fieldTestQuantumBoundsProbesAndTime() {
        // The quantum starts at 1_000 and accepts MAX_PROBES probes. Another probe at 1_999 hits
        // the probe limit, and at 2_000 the 1_000 ms time limit applies.
        var quantum = FieldTestQuantumState.start(at(1_000))
        repeat(FieldTestQuantumState.MAX_PROBES) {
            quantum = (quantum.startProbe(at(1_100)) as FieldTestProbeAdmission.Accepted).state
        }
        assertEquals(
            FieldTestProbeAdmission.Rejected(FieldTestQuantumRejection.PROBE_LIMIT),
            quantum.startProbe(at(1_999)),
        )
        // Time is judged before the probe count.
        assertEquals(FieldTestProbeAdmission.Rejected(FieldTestQuantumRejection.TIME_LIMIT), quantum.startProbe(at(2_000)))
        // An event stamped at 999, before the quantum start, is refused as backwards time.
        assertEquals(
            FieldTestProgressUpdate.Rejected(FieldTestQuantumRejection.CLOCK_MOVED_BACKWARDS),
            quantum.record(FieldTestProgressEvent.ACTUAL_DATA_SENT, at(999)),
        )
        val sent = (quantum.record(FieldTestProgressEvent.ACTUAL_DATA_SENT, at(1_500)) as FieldTestProgressUpdate.Accepted).state
        val acked = (sent.record(FieldTestProgressEvent.ACTUAL_ACK_RECEIVED, at(1_600)) as FieldTestProgressUpdate.Accepted).state
        assertEquals(2, acked.progressEvents)
        // ACK_TIMEOUT is accepted but leaves the state equal to acked, so it does not count as
        // progress.
        assertEquals(FieldTestProgressUpdate.Accepted(acked), acked.record(FieldTestProgressEvent.ACK_TIMEOUT, at(1_700)))
    }
}
