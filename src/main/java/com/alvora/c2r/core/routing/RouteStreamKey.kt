/*
 * Identifies a route stream by origin node, origin incarnation and gateway node, and equality
 * compares all three.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

data class RouteStreamKey(
    val originNodeId: NodeId,
    val originIncarnationId: IncarnationId,
    val gatewayNodeId: NodeId,
)
