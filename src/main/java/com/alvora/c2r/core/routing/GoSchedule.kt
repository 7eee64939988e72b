/*
 * Immutable, validated plan that splits a route into a contiguous chain of epochs. The constructor
 * copies both lists and checks bounds and timing. It then walks the epochs in order, requiring
 * each one to carry this schedule's id, revision and expiry, to start where the previous one
 * ended, and to name endpoint and owner nodes that match the route. Derived properties compare the
 * pairwise hop count with the planned epoch count.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

class GoSchedule(
    val scheduleId: GoScheduleId,
    val routeRevision: Long,
    val plannedAt: EpochMillis,
    val expiresAt: EpochMillis,
    routeNodeIds: List<NodeId>,
    epochs: List<GoEpoch>,
) {
    /**
     * These are copied so that the validated chain stays fixed if the caller later mutates its
     * lists.
     */
    val routeNodeIds: List<NodeId> = routeNodeIds.toList()
    val epochs: List<GoEpoch> = epochs.toList()

    init {
        require(routeRevision >= 0) { "route revision must not be negative" }
        require(plannedAt.value > 0L) { "GO schedule plan time must be positive" }
        require(expiresAt > plannedAt) { "GO schedule expiry must be after plan time" }
        require(this.routeNodeIds.size in 2..GoScheduler.MAX_ROUTE_NODES) { "GO schedule route node count is out of bounds" }
        require(this.epochs.isNotEmpty()) { "GO schedule must contain an epoch" }
        // This runs after the size checks, so at least two route nodes and one epoch exist when
        // indices are read.
        validateEpochChain()
    }

    val pairwiseFormationCount: Int
        get() = routeNodeIds.size - 1

    val plannedFormationCount: Int
        get() = epochs.size

    /**
     * Example: five route nodes give four pairwise hops, and three epochs save one formation.
     */
    val expectedFormationSavings: Int
        get() = pairwiseFormationCount - plannedFormationCount

    val usesPairwiseFallback: Boolean
        get() = epochs.any { it.pairwiseReason == PairwiseReason.THREE_NODE_UNAVAILABLE }

    private fun validateEpochChain() {
        var nextRouteIndex = 0
        epochs.forEachIndexed { epochIndex, epoch ->
            require(
                epoch.scheduleId == scheduleId &&
                    epoch.routeRevision == routeRevision &&
                    epoch.epochIndex == epochIndex &&
                    epoch.routeStartIndex == nextRouteIndex &&
                    epoch.expiresAt == expiresAt
            ) { "GO epoch does not belong to this schedule" }
            require(
                routeNodeIds[epoch.routeStartIndex] == epoch.upstreamNodeId &&
                    routeNodeIds[epoch.routeEndIndex] == epoch.downstreamNodeId
            ) { "GO epoch does not match the selected route" }
            // A three-node epoch is owned by the node right after its start, and a pairwise epoch
            // by its end node.
            val expectedGroupOwnerIndex = when (epoch.mode) {
                GoEpochMode.THREE_NODE -> epoch.routeStartIndex + 1
                GoEpochMode.PAIRWISE -> epoch.routeEndIndex
            }
            require(routeNodeIds[expectedGroupOwnerIndex] == epoch.groupOwnerNodeId) {
                "GO epoch owner does not match the selected route"
            }
            nextRouteIndex = epoch.routeEndIndex
        }
        require(nextRouteIndex == routeNodeIds.lastIndex) {
            "GO epoch chain does not cover the entire route"
        }
    }
}
