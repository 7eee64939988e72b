package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

/** Per-layer serving-sequence key for peer round-robin ordering. */
data class LayerPeerKey(val layer: MessageLayer, val peerNodeId: NodeId)
