package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId

/** Resolves a peer's human-readable label from the live snapshot, falling back to a short node-id tail. */
internal object OnCreatePeerLabel : (NodeId) -> String {
    override fun invoke(nodeId: NodeId): String {
        val name = PrototypeMeshState.snapshot.value.peers
            .find { it.nodeId == nodeId.value }?.label.orEmpty()
        // A blank label falls back to the last 12 characters of the node id.
        return if (name.isNotBlank()) name else nodeId.value.takeLast(12)
    }
}
