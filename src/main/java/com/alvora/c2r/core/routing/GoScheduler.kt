/*
 * Splits a GO route of 2 to 17 distinct nodes into epochs numbered from 0, each covering one edge
 * or two. plan checks its inputs, then walks the route from its first node. At each step it makes
 * a three-node epoch if the next node is eligible, and a pairwise epoch otherwise. Every epoch
 * carries the schedule id, route revision and expiry.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

object GoScheduler {
    const val MAX_ROUTE_NODES: Int = 17

    fun plan(
        scheduleId: GoScheduleId,
        routeRevision: Long,
        routeNodeIds: List<NodeId>,
        plannedAt: EpochMillis,
        expiresAt: EpochMillis,
        threeNodeGoEligibleNodeIds: Set<NodeId> = emptySet(),
    ): GoSchedule {
        require(routeRevision >= 0) { "route revision must not be negative" }
        require(plannedAt.value > 0) { "GO schedule plan time must be positive" }
        require(expiresAt > plannedAt) { "GO schedule expiry must be after plan time" }
        require(routeNodeIds.size in 2..MAX_ROUTE_NODES) {
            "GO route must contain 2..17 nodes"
        }
        // Duplicates are found by comparing the distinct count with the size, so a route such as
        // A,B,A fails here.
        require(routeNodeIds.distinct().size == routeNodeIds.size) {
            "GO route must not contain repeated nodes"
        }
        // An eligible set naming any node off the route fails, while an empty set yields an
        // all-pairwise schedule.
        require(threeNodeGoEligibleNodeIds.all(routeNodeIds::contains)) {
            "three-node GO eligibility must be scoped to the selected route"
        }

        val route = routeNodeIds.toList()
        val epochs = ArrayList<GoEpoch>((route.lastIndex + 1) / 2)
        var left = 0
        var epochIndex = 0
        // Walk the route edge by edge; an eligible middle node lets one epoch span three nodes.
        while (left < route.lastIndex) {
            val remainingEdges = route.lastIndex - left
            val middleIndex = left + 1
            val middle = route[middleIndex]
            // The first and last route nodes can never be the middle here, so their eligibility
            // has no effect; e.g. A,B,C,D with only B eligible gives THREE_NODE over indices 0..2,
            // then PAIRWISE over 2..3.
            if (
                remainingEdges >= 2 &&
                middle in threeNodeGoEligibleNodeIds
            ) {
                epochs.add(
                    GoEpoch(
                        scheduleId = scheduleId,
                        routeRevision = routeRevision,
                        epochIndex = epochIndex,
                        routeStartIndex = left,
                        routeEndIndex = left + 2,
                        expiresAt = expiresAt,
                        mode = GoEpochMode.THREE_NODE,
                        pairwiseReason = PairwiseReason.NONE,
                        upstreamNodeId = route[left],
                        groupOwnerNodeId = middle,
                        downstreamNodeId = route[left + 2],
                    ),
                )
                left += 2
            } else {
                // A pairwise epoch covers one edge, so its group owner and downstream are both the
                // next node; the reason is ODD_ROUTE_TAIL when only the final edge remains.
                epochs.add(
                    GoEpoch(
                        scheduleId = scheduleId,
                        routeRevision = routeRevision,
                        epochIndex = epochIndex,
                        routeStartIndex = left,
                        routeEndIndex = left + 1,
                        expiresAt = expiresAt,
                        mode = GoEpochMode.PAIRWISE,
                        pairwiseReason = if (remainingEdges == 1) {
                            PairwiseReason.ODD_ROUTE_TAIL
                        } else {
                            PairwiseReason.THREE_NODE_UNAVAILABLE
                        },
                        upstreamNodeId = route[left],
                        groupOwnerNodeId = middle,
                        downstreamNodeId = middle,
                    ),
                )
                left += 1
            }
            epochIndex += 1
        }

        return GoSchedule(
            scheduleId = scheduleId,
            routeRevision = routeRevision,
            plannedAt = plannedAt,
            expiresAt = expiresAt,
            routeNodeIds = route,
            epochs = epochs,
        )
    }
}
