/*
 * Builds a root exit label that names the lease's gateway as its own owner and exit. It returns
 * null when the decision was not accepted, the lease has expired, or the replay floor's epoch or
 * hash differs from the lease.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis

object ExitRootPolicy {
    fun labelFor(
        lease: VerifiedGatewayLease,
        leaseDecision: GatewayLeaseDecision,
        sequence: Long,
        now: EpochMillis,
    ): ExitLabel? {
        val accepted = leaseDecision as? GatewayLeaseDecision.Accepted ?: return null
        // Expiry is exclusive: now equal to expiresAt already rejects.
        if (now >= lease.expiresAt) return null
        if (
            accepted.replayFloor.highestAcceptedEpoch != lease.gatewayEpoch ||
            accepted.replayFloor.acceptedLeaseHash != lease.leaseHash
        ) {
            return null
        }

        return ExitLabel(
            ownerNodeId = lease.gatewayNodeId,
            exitNodeId = lease.gatewayNodeId,
            exitEpoch = lease.gatewayEpoch,
            w = 0,
            parentNodeId = null,
            worstLinkClass = WorstLinkClass.GOOD,
            sequence = sequence,
            expiresAt = lease.expiresAt,
        )
    }
}
