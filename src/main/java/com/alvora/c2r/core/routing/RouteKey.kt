package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

/** Route identified by its gateway and its next hop. */
data class RouteKey(
    val gatewayNodeId: NodeId,
    val nextHopNodeId: NodeId,
)
