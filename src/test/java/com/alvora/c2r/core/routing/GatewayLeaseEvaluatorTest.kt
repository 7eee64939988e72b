/*
 * Tests how GatewayLeaseEvaluator decides whether a gateway's lease is accepted, and how
 * GatewayLeaseReplayFloor values are compared and merged. The evaluate helper fills in defaults: a
 * lease for "gw" at epoch 1 with hash 'a', issued at 1_000 and expiring at 100_000; an empty
 * replay floor; evidence with an authenticated session for "gw"; and a clock of 2_000. Each case
 * then changes only the input it probes. An accepted decision carries the floor that the caller
 * should keep for the next evaluation.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GatewayLeaseEvaluatorTest {
    private val evaluator = GatewayLeaseEvaluator()
    private val gw = NodeId("gw")

    private fun evaluate(
        lease: VerifiedGatewayLease? = lease(),
        floor: GatewayLeaseReplayFloor = GatewayLeaseReplayFloor.Empty,
        evidence: GatewayRuntimeEvidence = gatewayEvidence(),
        now: Long = 2_000,
    ) = evaluator.evaluate(gw, evidence, lease, at(now), floor)

    private fun rejected(reason: GatewayLeaseRejection) = GatewayLeaseDecision.Rejected(reason)

    @Test
    fun activeGatewayAcceptsItsLeaseAndRaisesTheReplayFloor() {
        val decision = evaluate()
        // Acceptance returns a new floor set at the lease's epoch and hash, not just a yes/no
        // answer.
        assertEquals(GatewayLeaseDecision.Accepted(GatewayLeaseReplayFloor.Established(GatewayEpoch(1), hash('a'))), decision)
    }

    @Test
    fun rejectsInOrderOfEvidenceSubjectTimeAndLifetime() {
        // Runtime evidence is judged before the lease. Internet validation without an
        // authenticated session gives GATEWAY_INACTIVE even when the lease is null, and so does a
        // session bound to another node.
        assertEquals(rejected(GatewayLeaseRejection.GATEWAY_INACTIVE), evaluate(lease = null, evidence = GatewayRuntimeEvidence(true)))
        assertEquals(rejected(GatewayLeaseRejection.GATEWAY_INACTIVE), evaluate(evidence = gatewayEvidence("other")))
        assertEquals(rejected(GatewayLeaseRejection.LEASE_MISSING), evaluate(lease = null))
        assertEquals(rejected(GatewayLeaseRejection.SUBJECT_MISMATCH), evaluate(lease = lease(gateway = "other")))
        // The clock is 2_000, so issuedAt 62_000 is accepted and 62_001 is rejected: an issue time
        // at most 60_000 ms ahead is tolerated.
        assertEquals(rejected(GatewayLeaseRejection.ISSUE_TIME_IN_FUTURE), evaluate(lease = lease(issuedAt = 62_001, expiresAt = 70_000)))
        assertEquals(GatewayLeaseDecision.Accepted::class, evaluate(lease = lease(issuedAt = 62_000, expiresAt = 70_000))::class)
        // Expiry is inclusive: a clock equal to expiresAt (100_000) already counts as EXPIRED.
        assertEquals(rejected(GatewayLeaseRejection.EXPIRED), evaluate(now = 100_000))
        // Lifetime is expiresAt minus issuedAt: 901_001 − 1_000 = 900_001 is rejected, while
        // 900_000 at the next line passes.
        assertEquals(rejected(GatewayLeaseRejection.LIFETIME_TOO_LONG), evaluate(lease = lease(expiresAt = 901_001)))
        assertEquals(GatewayLeaseDecision.Accepted::class, evaluate(lease = lease(expiresAt = 901_000))::class)
    }

    @Test
    fun replayFloorRejectsOlderEpochsAndEquivocationAndMergesToTheHighest() {
        val floor = GatewayLeaseReplayFloor.accepted(lease(epoch = 2, digit = 'b'))
        // Against a floor at epoch 2 with hash 'b', a lower epoch is stale, the same epoch with
        // hash 'c' is equivocation, and the identical lease is accepted with the floor unchanged.
        assertEquals(rejected(GatewayLeaseRejection.STALE_EPOCH), evaluate(lease(epoch = 1), floor))
        assertEquals(rejected(GatewayLeaseRejection.EQUIVOCATED_EPOCH), evaluate(lease(epoch = 2, digit = 'c'), floor))
        assertEquals(GatewayLeaseDecision.Accepted(floor), evaluate(lease(epoch = 2, digit = 'b'), floor))

        val higher = GatewayLeaseReplayFloor.accepted(lease(epoch = 3))
        // Merge keeps the higher epoch whichever argument it is in, and Empty acts as identity.
        // Two floors at the same epoch with different hashes cannot be merged and throw.
        assertEquals(higher, GatewayLeaseReplayFloor.merge(higher, floor))
        assertEquals(higher, GatewayLeaseReplayFloor.merge(floor, higher))
        assertEquals(floor, GatewayLeaseReplayFloor.merge(GatewayLeaseReplayFloor.Empty, floor))
        assertThrows(IllegalArgumentException::class.java) {
            GatewayLeaseReplayFloor.merge(floor, GatewayLeaseReplayFloor.accepted(lease(epoch = 2, digit = 'c')))
        }
    }
}
