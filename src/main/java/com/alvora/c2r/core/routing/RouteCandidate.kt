/*
 * Holds one validated route candidate. The companion's create checks ranges, copies the path and
 * wraps the routing facts in a private RouteCandidateValue next to the two proof objects. The
 * class then exposes those facts through read-only getters and derived keys. Equality and hashing
 * depend only on the wrapped value, so the proofs travel with the candidate without affecting
 * comparisons. The constructor is private, so create is the only way to build an instance.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import java.util.Collections

/**
 * Immutable verified routing evidence; callers cannot alter stability or proof facts.
 */
class RouteCandidate private constructor(
    private val value: RouteCandidateValue,
    internal val authenticatedDirectSession: AuthenticatedDirectSessionProof,
    internal val verifiedGatewayLease: VerifiedGatewayLease,
) {
    /**
     * Each getter reads straight from the wrapped value, so none of these facts can change after
     * create returns.
     */
    val candidateId: RouteCandidateId get() = value.candidateId
    val gatewayNodeId: NodeId get() = value.gatewayNodeId
    val nextHopNodeId: NodeId get() = value.nextHopNodeId
    val advertiserIncarnationId: IncarnationId get() = value.advertiserIncarnationId
    val advertiserRank: Int get() = value.advertiserRank
    val gatewayEpoch: GatewayEpoch get() = value.gatewayEpoch
    val gatewayLeaseHash: ContentHash get() = value.gatewayLeaseHash
    val advertiserSequence: Long get() = value.advertiserSequence
    val canonicalCandidateHash: ContentHash get() = value.canonicalCandidateHash
    val pathNodeIds: List<NodeId> get() = value.pathNodeIds
    val firstEvidenceAt: EpochMillis get() = value.firstEvidenceAt
    val lastEvidenceAt: EpochMillis get() = value.lastEvidenceAt
    val expiresAt: EpochMillis get() = value.expiresAt
    val lastVerifiedSyncAt: EpochMillis get() = value.lastVerifiedSyncAt
    val firstEvidenceSequence: Long get() = value.firstEvidenceSequence
    val consistentAdvertisementCount: Int get() = value.consistentAdvertisementCount
    val linkReliabilityPermille: Int get() = value.linkReliabilityPermille
    val parentBatteryBucket: Int get() = value.parentBatteryBucket
    val failureCount: Int get() = value.failureCount

    /**
     * Always one above the advertiser's rank. Because create keeps advertiserRank in 0 until
     * MAX_RANK, the result lies in 1..16; for example, an advertiser at rank 0 yields 1.
     */
    val resultingRank: Int get() = advertiserRank + 1
    /**
     * Two candidates through the same next hop to the same gateway share this key even when their
     * incarnation or other evidence differ.
     */
    val routeKey: RouteKey get() = RouteKey(gatewayNodeId, nextHopNodeId)
    /**
     * Unlike routeKey, this key also includes the advertiser incarnation, so a new incarnation of
     * the same next hop gives a different stream key.
     */
    val routeStreamKey: RouteStreamKey
        get() = RouteStreamKey(nextHopNodeId, advertiserIncarnationId, gatewayNodeId)

    /**
     * The comparison is strict: when now equals expiresAt, the candidate already counts as not
     * fresh.
     */
    fun isFresh(now: EpochMillis): Boolean = now < expiresAt

    /**
     * Only the wrapped value decides equality and hashing, so two candidates with the same facts
     * but different proof objects are equal.
     */
    override fun equals(other: Any?): Boolean = other is RouteCandidate && value == other.value
    override fun hashCode(): Int = value.hashCode()
    /**
     * The proof objects are left out of the text form, which shows only identifiers and the
     * derived rank.
     */
    override fun toString(): String =
        "RouteCandidate(id=$candidateId, gateway=$gatewayNodeId, nextHop=$nextHopNodeId, resultingRank=$resultingRank)"

    companion object {
        /**
         * Caps the advertiser rank (exclusive) and the path length (inclusive), both checked in
         * create.
         */
        const val MAX_RANK: Int = 16
        const val MAX_CONSISTENT_ADVERTISEMENT_COUNT: Int = 1_000_000
        const val MAX_FAILURE_COUNT: Int = 1_000_000

        /**
         * Keeps at most the first 20 characters of the digest after an RC- prefix; a shorter
         * digest is used whole. RouteCandidateId's init then validates the resulting string.
         */
        fun idFromDigest(digest: String): RouteCandidateId =
            RouteCandidateId("RC-${digest.take(20)}")

        fun create(
            candidateId: RouteCandidateId,
            gatewayNodeId: NodeId,
            nextHopNodeId: NodeId,
            advertiserIncarnationId: IncarnationId,
            advertiserRank: Int,
            gatewayEpoch: GatewayEpoch,
            gatewayLeaseHash: ContentHash,
            advertiserSequence: Long,
            canonicalCandidateHash: ContentHash,
            pathNodeIds: List<NodeId>,
            firstEvidenceAt: EpochMillis,
            lastEvidenceAt: EpochMillis,
            expiresAt: EpochMillis,
            lastVerifiedSyncAt: EpochMillis,
            firstEvidenceSequence: Long,
            consistentAdvertisementCount: Int,
            linkReliabilityPermille: Int,
            parentBatteryBucket: Int,
            failureCount: Int,
            authenticatedDirectSession: AuthenticatedDirectSessionProof,
            verifiedGatewayLease: VerifiedGatewayLease,
        ): RouteCandidate {
            // Each require throws IllegalArgumentException with its message, so out-of-range input
            // never produces a candidate.
            require(advertiserRank in 0 until MAX_RANK) { "advertiser rank must be in 0 until $MAX_RANK" }
            // A path of exactly MAX_RANK nodes is accepted, while one more node is refused.
            require(pathNodeIds.size <= MAX_RANK) { "route path must contain at most $MAX_RANK nodes" }
            require(consistentAdvertisementCount in 0..MAX_CONSISTENT_ADVERTISEMENT_COUNT) {
                "consistent advertisement count is out of bounds"
            }
            // Permille means 1000 is the top reliability and 0 the lowest accepted value.
            require(linkReliabilityPermille in 0..1000) { "link reliability must be in 0..1000 permille" }
            require(parentBatteryBucket in 0..4) { "parent battery bucket must be in 0..4" }
            require(failureCount in 0..MAX_FAILURE_COUNT) { "route failure count is out of bounds" }
            // Copying before wrapping means later changes to the caller's list do not reach the
            // candidate, and the unmodifiable wrapper blocks mutation through the pathNodeIds
            // getter.
            val defensivePath = Collections.unmodifiableList(pathNodeIds.toList())
            return RouteCandidate(
                value = RouteCandidateValue(
                    candidateId = candidateId,
                    gatewayNodeId = gatewayNodeId,
                    nextHopNodeId = nextHopNodeId,
                    advertiserIncarnationId = advertiserIncarnationId,
                    advertiserRank = advertiserRank,
                    gatewayEpoch = gatewayEpoch,
                    gatewayLeaseHash = gatewayLeaseHash,
                    advertiserSequence = advertiserSequence,
                    canonicalCandidateHash = canonicalCandidateHash,
                    pathNodeIds = defensivePath,
                    firstEvidenceAt = firstEvidenceAt,
                    lastEvidenceAt = lastEvidenceAt,
                    expiresAt = expiresAt,
                    lastVerifiedSyncAt = lastVerifiedSyncAt,
                    firstEvidenceSequence = firstEvidenceSequence,
                    consistentAdvertisementCount = consistentAdvertisementCount,
                    linkReliabilityPermille = linkReliabilityPermille,
                    parentBatteryBucket = parentBatteryBucket,
                    failureCount = failureCount,
                ),
                authenticatedDirectSession = authenticatedDirectSession,
                verifiedGatewayLease = verifiedGatewayLease,
            )
        }
    }
}
