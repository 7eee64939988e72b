/*
 * Identifies an edge from one node to another; as a data class, A→B and B→A are different keys,
 * and init rejects an edge whose two ends match.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

public data class TopologyEdgeKey private constructor(
    val fromNodeId: NodeId,
    val toNodeId: NodeId,
) {
    init {
        require(fromNodeId != toNodeId) { "topology edge cannot point to the same node" }
    }

    public companion object {
        public fun of(fromNodeId: NodeId, toNodeId: NodeId): TopologyEdgeKey =
            TopologyEdgeKey(fromNodeId, toNodeId)
    }
}
