package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * A downstream route to a destination node through a next child node,
 * valid until [expiresAt].
 */
data class SimpleV1DownstreamRoute(
    val destinationNodeId: NodeId,
    /** Child node the route continues through toward the destination. */
    val nextChildNodeId: NodeId,
    val distanceToDestination: Int,
    val pulseSequence: Long,
    val expiresAt: EpochMillis,
)
