/*
 * Pairs a peer and message layer with a work revision, overdue flag and wait bucket.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.MessageLayer

internal data class SimpleV1RadioDemandSelection(
    val peerNodeId: NodeId,
    val layer: MessageLayer,
    val workRevision: Long,
    val overdue: Boolean,
    val waitBucket: Int,
)
