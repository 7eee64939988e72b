/*
 * Checks ForwardingPolicy's per-hop decision for a record allowed two hops. A Forward carries the
 * next TransitState with the path and hop count extended, and a Reject names why forwarding stops.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.protocol.T0
import com.alvora.c2r.core.protocol.testEnvelope
import com.alvora.c2r.core.protocol.testHash
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import org.junit.Test

class ForwardingPolicyTest {
    private val a = NodeId("node-a")
    private val b = NodeId("node-b")
    private val c = NodeId("node-c")
    private val envelope = testEnvelope(a, byteArrayOf(1), maxHops = 2)
    private val hash = testHash("record")
    private val now = EpochMillis(T0 + 1)
    private val start = TransitState.start(envelope, hash, a)

    /**
     * Fails unless the decision is Forward and returns the state after the hop.
     */
    private fun forward(state: TransitState, next: NodeId) =
        assertIs<ForwardingDecision.Forward>(ForwardingPolicy.evaluate(envelope, hash, state, next, now)).nextState

    @Test
    fun recordTravelsAlongALoopFreePath() {
        // Two forwards from a give the path a, b, c and two hops, which is the envelope's maxHops.
        val atC = forward(forward(start, b), c)
        assertEquals(listOf(a, b, c), atC.visitedPath)
        assertEquals(2, atC.hopsTaken)
    }

    @Test
    fun forwardingStopsOnExpiryHopLimitOrLoop() {
        val atB = forward(start, b)
        val atC = forward(atB, c)
        // Defaults to now, T0 + 1, at which both forwards above succeed.
        fun reason(state: TransitState, next: NodeId, at: EpochMillis = now) =
            assertIs<ForwardingDecision.Reject>(ForwardingPolicy.evaluate(envelope, hash, state, next, at)).reason
        // Going back to a from b revisits the path; a third hop from c exceeds maxHops 2.
        assertEquals(ForwardingRejection.LOOP_DETECTED, reason(atB, a))
        assertEquals(ForwardingRejection.HOP_LIMIT_REACHED, reason(atC, NodeId("node-d")))
        // Expiry is reported first, and expiresAt itself is already expired.
        assertEquals(ForwardingRejection.EXPIRED, reason(atC, NodeId("node-d"), envelope.expiresAt))
        // A transit state for another record, hash or origin is a caller error.
        assertFailsWith<IllegalArgumentException> { ForwardingPolicy.evaluate(envelope, testHash("other"), start, b, now) }
        assertFailsWith<IllegalArgumentException> {
            ForwardingPolicy.evaluate(envelope.copy(recordId = RecordId("rec-2")), hash, start, b, now)
        }
        assertFailsWith<IllegalArgumentException> { ForwardingPolicy.evaluate(envelope.copy(originNodeId = b), hash, start, c, now) }
        // A transit must also start at the envelope's origin.
        assertFailsWith<IllegalArgumentException> { TransitState.start(envelope, hash, b) }
    }
}
