package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import com.alvora.c2r.runtime.MeshRuntimeAdapter

/**
 * Prototype mesh runtime adapter over Wi-Fi Direct.
 */
class WifiDirectPrototypeAdapter : MeshRuntimeAdapter {
    companion object {
        /**
         * Bounds only ActiveSimpleV1Pair. ActiveGoElection uses its own 45_000L literal, so
         * changing this value leaves elections at 45 seconds.
         */
        private const val SIMPLE_V1_PAIR_TTL_MILLIS = 45_000L
    }

    private data class ActiveGoElection(
        val remoteNodeId: String,
        val deviceAddress: String,
        val localRole: WifiDirectNegotiatedRole,
        val remoteDataVersion: String,
        val startedAtEpochMillis: Long
    ) {
        // An election stays active for 45 seconds after it started.
        fun isActive(now: Long): Boolean = now - startedAtEpochMillis < 45_000L
    }

    /**
     * completed is mutable and part of equals and hashCode, so marking a pair complete changes its
     * hash.
     */
    private data class ActiveSimpleV1Pair(
        val request: SimpleV1Advertisement,
        val grant: SimpleV1Advertisement,
        val deviceAddress: String,
        val requesterLocal: Boolean,
        val startedAtEpochMillis: Long,
        var completed: Boolean = false
    ) {
        // A pair stays active until it completes or its time to live runs out.
        fun isActive(nowEpochMillis: Long): Boolean =
            !completed && nowEpochMillis - startedAtEpochMillis < SIMPLE_V1_PAIR_TTL_MILLIS
    }

    // Action listener whose results are ignored.
    private object IgnoreActionListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {}

        override fun onFailure(reason: Int) {}
    }

    private data class KnownPeer(
        val key: String,
        val nodeId: String,
        val label: String,
        val deviceAddress: String?,
        val source: String,
        val directReachable: Boolean,
        val connected: Boolean,
        val lastSeenAtEpochMillis: Long,
        val wifiSignalDbm: Int?,
        val latitude: Double?,
        val longitude: Double?,
        val headingDegrees: Float?,
        val roleCode: String,
        val gradient: Int?,
        val routeToGateway: List<String>,
        val advertisedDataVersion: String
    ) {
        /**
         * Leaves out address, source, connection state, last-seen time, signal, position and data
         * version, so changes to those keep the same topology identity.
         */
        fun topologyIdentity(): PeerTopologyIdentity =
            PeerTopologyIdentity(nodeId, label, directReachable, roleCode, gradient, routeToGateway)
    }
}
