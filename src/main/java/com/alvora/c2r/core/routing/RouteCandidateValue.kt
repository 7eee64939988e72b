/*
 * Records one route candidate: the gateway and next hop, the advertiser's incarnation, rank, epoch
 * and sequence, the node path, evidence and expiry times, and reliability, battery and failure
 * counters.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

/**
 * Being a data class with only read-only fields, equality compares every field, and changes go
 * through copy rather than mutation.
 */
internal data class RouteCandidateValue(
    val candidateId: RouteCandidateId,
    val gatewayNodeId: NodeId,
    val nextHopNodeId: NodeId,
    val advertiserIncarnationId: IncarnationId,
    val advertiserRank: Int,
    val gatewayEpoch: GatewayEpoch,
    val gatewayLeaseHash: ContentHash,
    val advertiserSequence: Long,
    val canonicalCandidateHash: ContentHash,
    val pathNodeIds: List<NodeId>,
    val firstEvidenceAt: EpochMillis,
    val lastEvidenceAt: EpochMillis,
    val expiresAt: EpochMillis,
    val lastVerifiedSyncAt: EpochMillis,
    val firstEvidenceSequence: Long,
    val consistentAdvertisementCount: Int,
    val linkReliabilityPermille: Int,
    val parentBatteryBucket: Int,
    val failureCount: Int,
)
