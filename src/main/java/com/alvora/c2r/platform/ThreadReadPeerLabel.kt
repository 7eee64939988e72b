package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId

/**
 * Resolves a peer's human label: prefer the peer registry; fall back to a short id tail when the label is
 * missing or blank.
 */
internal object ThreadReadPeerLabel : (NodeId) -> String {
    override fun invoke(id: NodeId): String {
        val name = PrototypeMeshState.snapshot.value.peers.find { it.nodeId == id.value }?.label.orEmpty()
        // Whitespace-only labels count as missing; ids of 12 or fewer characters come back whole.
        return if (name.isNotBlank()) name else id.value.takeLast(12)
    }
}
