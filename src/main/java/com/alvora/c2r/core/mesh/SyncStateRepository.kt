/*
 * Declares suspend storage for sync cursors, keyed by SyncCursorKey, and for per-peer sync state,
 * keyed by peer node id.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

public interface SyncStateRepository {
    public suspend fun getCursor(key: SyncCursorKey): SyncCursor?
    public suspend fun putCursor(cursor: SyncCursor)
    public suspend fun getPeerState(peerNodeId: NodeId): SyncPeerState?
    public suspend fun putPeerState(state: SyncPeerState)
}
