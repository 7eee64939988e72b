/*
 * Snapshots replay floors with a state revision; only create can build one. It rejects a negative
 * revision, an out-of-range capacity, too many entries and repeated stream keys. It then sorts the
 * entries by origin node, origin incarnation and gateway, so the same entries in any input order
 * give the same floor list.
 */
package com.alvora.c2r.core.routing

import java.util.Collections

/**
 * Route replay floors recorded together with a state revision, kept in a
 * stable stream order.
 */
class RouteReplayFloorCheckpoint private constructor(
    val stateRevision: Long,
    floors: List<RouteReplayFloorEntry>,
) {
    /**
     * Copies again and wraps read-only, so floors cannot be changed through this property.
     */
    val floors: List<RouteReplayFloorEntry> = Collections.unmodifiableList(floors.toList())

    companion object {
        fun create(
            stateRevision: Long,
            floors: Collection<RouteReplayFloorEntry>,
            maximumStreams: Int = RouteEventReducer.DEFAULT_MAXIMUM_STREAMS,
        ): RouteReplayFloorCheckpoint {
            require(stateRevision >= 0) { "route replay checkpoint revision must not be negative" }
            require(maximumStreams in 1..RouteEventReducer.ABSOLUTE_MAXIMUM_STREAMS) {
                "route replay checkpoint capacity is out of bounds"
            }
            // An empty collection is allowed; capacity bounds match the reducer's.
            require(floors.size <= maximumStreams) {
                "route replay checkpoint exceeds $maximumStreams streams"
            }
            val defensiveCopy = floors.toList()
            // Duplicates are judged by streamKey alone, not floor content.
            require(defensiveCopy.map { it.streamKey }.distinct().size == defensiveCopy.size) {
                "route replay checkpoint contains duplicate streams"
            }
            val sortedEntries = defensiveCopy.sortedWith(
                compareBy(
                    { it.streamKey.originNodeId.value },
                    { it.streamKey.originIncarnationId.value },
                    { it.streamKey.gatewayNodeId.value },
                ),
            )
            return RouteReplayFloorCheckpoint(stateRevision, sortedEntries)
        }
    }
}
