/*
 * Identifies a SyncCursor; data-class equality makes all three ids part of the key.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

data class SyncCursorKey(
    val peerNodeId: NodeId,
    val originNodeId: NodeId,
    val incarnationId: IncarnationId,
)
