package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.EvidenceId
import com.alvora.c2r.core.model.NodeId

/** One directed edge contributing to a route and the evidence that supported it. */
data class RouteHop(
    val fromNodeId: NodeId,
    val toNodeId: NodeId,
    val observedAt: EpochMillis,
    val evidenceId: EvidenceId
) {
    init {
        // A self-edge would revisit its start node, which RouteTrace.append would also report as
        // LoopDetected.
        require(fromNodeId != toNodeId) { "route hop cannot point to the same node" }
        require(observedAt.value > 0L) { "route-hop observation time must be positive" }
    }
}
