/*
 * Decides whether this node may act as gateway under a lease by running checks in a fixed order
 * and returning the first failing one as a rejection. A lease that passes every check yields a
 * replay floor built from that lease.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Validates current local evidence before a signed lease grants active authority. */
class GatewayLeaseEvaluator(
    private val policy: GatewayLeasePolicy = GatewayLeasePolicy(),
) {
    fun evaluate(
        localNodeId: NodeId,
        runtimeEvidence: GatewayRuntimeEvidence,
        lease: VerifiedGatewayLease?,
        now: EpochMillis,
        replayFloor: GatewayLeaseReplayFloor,
    ): GatewayLeaseDecision {
        // Runtime evidence is checked first, so an inactive gateway is rejected even when the
        // lease is null.
        if (!runtimeEvidence.isGatewayActiveFor(localNodeId, now)) {
            return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.GATEWAY_INACTIVE)
        }
        if (lease == null) return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.LEASE_MISSING)
        if (lease.gatewayNodeId != localNodeId) {
            return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.SUBJECT_MISMATCH)
        }
        if (lease.issuedAt.isBeyondFutureSkew(now, policy.maximumFutureIssueSkew)) {
            return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.ISSUE_TIME_IN_FUTURE)
        }
        // Expiry is exclusive: expiresAt equal to now already counts as expired.
        if (now >= lease.expiresAt) return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.EXPIRED)
        // With the default policy, issued at 0 and expiring at 900_001 is rejected; 900_000
        // passes.
        if (lease.expiresAt.value - lease.issuedAt.value > policy.maximumLifetime.value) {
            return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.LIFETIME_TOO_LONG)
        }
        // An Empty floor skips both epoch checks, so any epoch is accepted; with an Established
        // floor, an equal epoch passes only with the same hash, so the floor's own lease is
        // accepted again.
        if (replayFloor is GatewayLeaseReplayFloor.Established) {
            if (lease.gatewayEpoch < replayFloor.highestAcceptedEpoch) {
                return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.STALE_EPOCH)
            }
            val sameEpoch = lease.gatewayEpoch == replayFloor.highestAcceptedEpoch
            if (sameEpoch && lease.leaseHash != replayFloor.acceptedLeaseHash) {
                return GatewayLeaseDecision.Rejected(GatewayLeaseRejection.EQUIVOCATED_EPOCH)
            }
        }
        return GatewayLeaseDecision.Accepted(GatewayLeaseReplayFloor.accepted(lease))
    }

    /**
     * Past issue times always pass; with now 1_000 and skew 60_000, issuedAt 61_000 passes and
     * 61_001 fails.
     */
    private fun EpochMillis.isBeyondFutureSkew(now: EpochMillis, maximumSkew: DurationMillis): Boolean =
        this > now && this.value - now.value > maximumSkew.value
}
