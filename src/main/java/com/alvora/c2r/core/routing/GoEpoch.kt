/*
 * Holds one validated GO epoch, which is a slice of a route revision with an expiry, a mode and
 * its participant nodes. The init block rejects any instance whose index range, edge count,
 * pairwise reason or participant set contradicts its mode, so every constructed epoch is
 * consistent with its mode. Construction is internal to the module.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

class GoEpoch internal constructor(
    val scheduleId: GoScheduleId,
    val routeRevision: Long,
    val epochIndex: Int,
    val routeStartIndex: Int,
    val routeEndIndex: Int,
    val expiresAt: EpochMillis,
    val mode: GoEpochMode,
    val pairwiseReason: PairwiseReason,
    val upstreamNodeId: NodeId,
    val groupOwnerNodeId: NodeId,
    val downstreamNodeId: NodeId,
) {
    /**
     * Counts the edges in the half-open index range, so start 3 and end 5 gives 2.
     */
    val coveredEdgeCount: Int
        get() = routeEndIndex - routeStartIndex

    /**
     * Lists every participant except the group owner. In PAIRWISE mode the owner is also
     * downstream, so only upstream remains.
     */
    val clientNodeIds: List<NodeId> = when (mode) {
        GoEpochMode.THREE_NODE -> listOf(upstreamNodeId, downstreamNodeId)
        GoEpochMode.PAIRWISE -> listOf(upstreamNodeId)
    }

    init {
        require(routeRevision >= 0L) { "route revision must not be negative" }
        require(epochIndex >= 0) { "GO epoch index must not be negative" }
        // End must exceed start, so every epoch covers at least one edge.
        require(routeStartIndex >= 0 && routeEndIndex > routeStartIndex) {
            "GO epoch route index range is invalid"
        }
        require(expiresAt.value > 0L) { "GO epoch expiry must be positive" }

        when (mode) {
            GoEpochMode.THREE_NODE -> {
                // Three distinct nodes span exactly two adjacent edges, for example indices 4 to
                // 6.
                require(coveredEdgeCount == 2) {
                    "three-node GO epoch must cover two route edges"
                }
                require(pairwiseReason == PairwiseReason.NONE) {
                    "three-node GO epoch cannot have a pairwise reason"
                }
                require(
                    upstreamNodeId != groupOwnerNodeId &&
                        upstreamNodeId != downstreamNodeId &&
                        groupOwnerNodeId != downstreamNodeId,
                ) {
                    "three-node GO epoch participants must be distinct"
                }
            }
            GoEpochMode.PAIRWISE -> {
                require(coveredEdgeCount == 1) {
                    "pairwise GO epoch must cover one route edge"
                }
                require(pairwiseReason != PairwiseReason.NONE) {
                    "pairwise GO epoch requires a fallback reason"
                }
                // The single edge joins upstream directly to the owner, which also serves as
                // downstream.
                require(groupOwnerNodeId == downstreamNodeId) {
                    "pairwise downstream node must be the group owner"
                }
                require(upstreamNodeId != downstreamNodeId) {
                    "pairwise GO epoch participants must be distinct"
                }
            }
        }
    }
}
