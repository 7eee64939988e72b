package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

/** Immutable, loop-free directed trace of at most [MAX_HOPS] hops. */
class RouteTrace private constructor(
    val originNodeId: NodeId,
    hops: List<RouteHop>
) {
    /**
     * Copied so later changes to the caller's list cannot alter this trace.
     */
    val hops: List<RouteHop> = hops.toList()
    val lastNodeId: NodeId get() = hops.lastOrNull()?.toNodeId ?: originNodeId

    /** Returns an extended trace or the exact reason the hop is not safe to append. */
    fun append(hop: RouteHop): RouteAppendResult {
        // Checked first, so a full trace reports LimitReached even when the hop is also
        // disconnected.
        if (hops.size >= MAX_HOPS) return RouteAppendResult.LimitReached
        if (hop.fromNodeId != lastNodeId) return RouteAppendResult.Disconnected
        // The origin is included, so a hop returning to the origin counts as a loop.
        val nodesAlreadyOnRoute = (listOf(originNodeId) + hops.map { it.toNodeId }).toSet()
        if (hop.toNodeId in nodesAlreadyOnRoute) return RouteAppendResult.LoopDetected
        return RouteAppendResult.Appended(RouteTrace(originNodeId, hops + hop))
    }

    override fun equals(other: Any?): Boolean =
        other is RouteTrace && originNodeId == other.originNodeId && hops == other.hops

    override fun hashCode(): Int = 31 * originNodeId.hashCode() + hops.hashCode()

    override fun toString(): String = "RouteTrace(origin=$originNodeId, hops=${hops.size})"

    companion object {
        const val MAX_HOPS = 12

        /** Starts an empty trace at [originNodeId]. */
        fun startAt(originNodeId: NodeId): RouteTrace = RouteTrace(originNodeId, emptyList())
    }
}
