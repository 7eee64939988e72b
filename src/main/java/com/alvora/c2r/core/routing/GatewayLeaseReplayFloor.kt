/*
 * Records the highest accepted gateway epoch and the hash of the lease that set it. The evaluator
 * reads a floor to reject older or conflicting leases, and builds a new one from each lease it
 * accepts. merge combines two floors, keeping the higher epoch.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash

/** Durable local authority evidence that prevents older gateway epochs from reviving. */
sealed interface GatewayLeaseReplayFloor {
    data object Empty : GatewayLeaseReplayFloor

    data class Established(
        val highestAcceptedEpoch: GatewayEpoch,
        val acceptedLeaseHash: ContentHash,
    ) : GatewayLeaseReplayFloor

    companion object {
        fun accepted(lease: VerifiedGatewayLease): Established =
            Established(
                highestAcceptedEpoch = lease.gatewayEpoch,
                acceptedLeaseHash = lease.leaseHash,
            )

        fun merge(
            left: GatewayLeaseReplayFloor,
            right: GatewayLeaseReplayFloor,
        ): GatewayLeaseReplayFloor {
            // Empty is the identity of merge, so merging two Empty floors gives Empty.
            if (left == Empty) return right
            if (right == Empty) return left
            left as Established
            right as Established
            return when {
                left.highestAcceptedEpoch > right.highestAcceptedEpoch -> left
                right.highestAcceptedEpoch > left.highestAcceptedEpoch -> right
                // Equal epochs merge only when hashes match; two different leases claiming one
                // epoch cannot be reconciled and throw.
                left.acceptedLeaseHash == right.acceptedLeaseHash -> left
                else -> throw IllegalArgumentException("conflicting durable gateway lease replay floors")
            }
        }
    }
}
