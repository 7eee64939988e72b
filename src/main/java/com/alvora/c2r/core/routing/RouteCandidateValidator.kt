/*
 * Decides whether an advertised route can be used via its next hop. It returns the first failed
 * check as a RouteCandidateRejection, or null when every check passes. The checks run in a fixed
 * order: self next hop, direct session proof, gateway lease proof, freshness, evidence and sync
 * times, stability, then path shape and loops. The reported reason therefore depends on that
 * order. isEligible only tests whether the reason is null, and the two thresholds are validated
 * once, at construction.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

class RouteCandidateValidator(
    private val minimumConsistentAdvertisements: Int = MIN_CONSISTENT_ADVERTISEMENTS,
    private val minimumConsistencyWindow: DurationMillis = MIN_CONSISTENCY_WINDOW,
) {

    init {
        // A value below two makes construction throw IllegalArgumentException.
        require(minimumConsistentAdvertisements >= 2) {
            "minimum consistent advertisements must be at least two distinct sequences"
        }
        require(minimumConsistencyWindow.value > 0L) {
            "minimum route consistency window must be positive"
        }
    }

    fun isEligible(localNodeId: NodeId, candidate: ActiveRouteCandidate, now: EpochMillis): Boolean =
        rejectionReason(localNodeId, candidate, now) == null

    fun rejectionReason(
        localNodeId: NodeId,
        activeRoute: ActiveRouteCandidate,
        now: EpochMillis,
    ): RouteCandidateRejection? {
        val candidate = activeRoute.candidate
        if (localNodeId == candidate.nextHopNodeId) {
            return RouteCandidateRejection.SELF_PARENT
        }

        val directSession = candidate.authenticatedDirectSession
            ?: return RouteCandidateRejection.DIRECT_SESSION_PROOF_MISSING
        if (!directSession.isCurrentFor(candidate.nextHopNodeId, now)) {
            return RouteCandidateRejection.DIRECT_SESSION_PROOF_INVALID
        }

        val verifiedLease = candidate.verifiedGatewayLease
            ?: return RouteCandidateRejection.GATEWAY_LEASE_PROOF_MISSING
        // The lease must match the candidate's gateway, epoch and hash, and be active at now
        // (issuedAt <= now < expiresAt). It must also outlive the route, so a route expiring at
        // 9000 under a lease expiring at 8000 is rejected.
        if (
            verifiedLease.gatewayNodeId != candidate.gatewayNodeId ||
            verifiedLease.gatewayEpoch != candidate.gatewayEpoch ||
            verifiedLease.leaseHash != candidate.gatewayLeaseHash ||
            verifiedLease.issuedAt > now ||
            now >= verifiedLease.expiresAt ||
            candidate.expiresAt > verifiedLease.expiresAt
        ) {
            return RouteCandidateRejection.GATEWAY_LEASE_PROOF_INVALID
        }

        if (!candidate.isFresh(now)) {
            return RouteCandidateRejection.ROUTE_EXPIRED
        }

        if (
            candidate.firstEvidenceAt.value <= 0L ||
            candidate.lastEvidenceAt < candidate.firstEvidenceAt ||
            candidate.lastEvidenceAt > now
        ) {
            return RouteCandidateRejection.EVIDENCE_TIME_INVALID
        }

        // The sync time must lie between the last evidence and now, and the route must expire
        // strictly after it.
        if (
            candidate.lastVerifiedSyncAt.value <= 0L ||
            candidate.lastVerifiedSyncAt < candidate.lastEvidenceAt ||
            candidate.lastVerifiedSyncAt > now ||
            candidate.expiresAt <= candidate.lastVerifiedSyncAt
        ) {
            return RouteCandidateRejection.SYNC_TIME_INVALID
        }

        // The window is measured between first and last evidence. With the default 5000 ms,
        // evidence at 1000 and 5999 spans only 4999 and fails.
        if (
            candidate.advertiserSequence <= 0L ||
            candidate.firstEvidenceSequence <= 0L ||
            candidate.firstEvidenceSequence >= candidate.advertiserSequence ||
            candidate.consistentAdvertisementCount < minimumConsistentAdvertisements ||
            candidate.lastEvidenceAt.value - candidate.firstEvidenceAt.value < minimumConsistencyWindow.value
        ) {
            return RouteCandidateRejection.ROUTE_NOT_STABLE
        }

        // A rank-2 advertiser must list exactly three nodes, running from the next hop to the
        // gateway.
        if (candidate.pathNodeIds.size != candidate.advertiserRank + 1) {
            return RouteCandidateRejection.PATH_RANK_MISMATCH
        }

        if (
            candidate.pathNodeIds.firstOrNull() != candidate.nextHopNodeId ||
            candidate.pathNodeIds.lastOrNull() != candidate.gatewayNodeId
        ) {
            return RouteCandidateRejection.PATH_ENDPOINT_MISMATCH
        }

        // A repeated node, or the local node anywhere in the path, counts as a loop. The return
        // inside the inline forEach exits rejectionReason directly.
        val seenPathNodes = HashSet<NodeId>(candidate.pathNodeIds.size)
        candidate.pathNodeIds.forEach { pathNodeId ->
            if (pathNodeId == localNodeId || !seenPathNodes.add(pathNodeId)) {
                return RouteCandidateRejection.ROUTE_LOOP
            }
        }

        return null
    }

    companion object {
        const val MIN_CONSISTENT_ADVERTISEMENTS: Int = 2
        val MIN_CONSISTENCY_WINDOW: DurationMillis = DurationMillis(5_000L)
    }
}
