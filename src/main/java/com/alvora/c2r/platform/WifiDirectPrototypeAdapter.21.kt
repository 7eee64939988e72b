package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.runtime.MeshRuntimeAdapter

class WifiDirectPrototypeAdapter(
    private val appContext: Context,
) : MeshRuntimeAdapter {
    override val id: String = "wifi-direct"

    /**
     * Resolved once during construction, so every use within this adapter instance sees the same
     * identity value.
     */
    internal val identity: AndroidNodeIdentity = AndroidNodeIdentityStore(appContext).getOrCreate()

    private data class PeerSyncLedger(
        val lastRemoteDataVersion: String,
        val lastLocalDataVersion: String,
    )

    private data class PeerTopologyIdentity(
        val nodeId: String,
        val label: String,
        val directReachable: Boolean,
        val roleCode: String,
        val gradient: Int?,
        val routeToGateway: List<String>,
    )

    /**
     * peerNodeId is nullable, so a close result can exist without a known peer.
     */
    private data class SocketCloseResult(
        val peerNodeId: String?,
        val remainingSocketCount: Int,
        val wasTracked: Boolean,
    )

}
