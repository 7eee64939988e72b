package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId

/** Resolves a peer's label: peer registry first, else a short id tail. */
internal object CourierPeerLabel : (NodeId) -> String {
    override fun invoke(nodeId: NodeId): String {
        val name = PrototypeMeshState.snapshot.value.peers
            .find { it.nodeId == nodeId.value }?.label.orEmpty()
        // A blank label falls back to the id's last 12 characters.
        return if (name.isNotBlank()) name else nodeId.value.takeLast(12)
    }
}
