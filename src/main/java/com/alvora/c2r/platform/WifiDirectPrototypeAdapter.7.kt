package com.alvora.c2r.platform

import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class WifiDirectPrototypeAdapter(
    private val opsRepository: PrototypeOpsRepository,
) : MeshRuntimeAdapter {

    var scope: CoroutineScope? = null

    private var advertisementRefreshJob: Job? = null

    private val lock = Any()
    private val sockets = linkedSetOf<Socket>()
    private val socketPeers = linkedMapOf<Socket, String>()

    private val peerSyncLedger = linkedMapOf<String, PeerSyncLedger>()
    @Volatile private var localTopologyRevision: Long = 0L
    @Volatile private var localRecordInventoryVersion: String? = null

    private suspend fun awaitFieldTestTargetSocket(targetPeerNodeId: String): Socket? {
        // An already open socket is returned without resetting sync state or rediscovering.
        currentSocketFor(targetPeerNodeId)?.let { return it }
        synchronized(lock) {
            // Dropping the target's ledger entry and bumping the revision makes the next sync with
            // that peer start fresh.
            peerSyncLedger.remove(targetPeerNodeId)
        }
        bumpTopologyRevision()
        refreshServiceDiscovery("field_test_start", force = true)
        maybeConnectToGroupOwner()
        // Poll for an open socket to the target peer, nudging the group-owner connection between checks.
        return withTimeoutOrNull(20_000) {
            while (true) {
                currentSocketFor(targetPeerNodeId)?.let { return@withTimeoutOrNull it }
                delay(200)
                maybeConnectToGroupOwner()
            }
        }
    }

    private fun currentSocketFor(targetPeerNodeId: String): Socket? = synchronized(lock) {
        // Closed sockets are skipped; the first match in insertion order wins.
        sockets.firstOrNull { socket -> !socket.isClosed && socketPeers[socket] == targetPeerNodeId }
    }

    private fun fieldTestAckKey(sessionId: String, sequence: Int): String = "$sessionId:$sequence"

    fun refreshPeerDiscovery(reason: String = "manual") {
        val activeScope = scope ?: run {
            PrototypeMeshState.updateStatus("Mesh is off; start mesh before refreshing peers")
            return
        }
        activeScope.launch {
            pruneAndPublishKnownPeers()
            refreshServiceDiscovery(reason, force = true)
            maybeConnectToGroupOwner()
        }
    }

    private fun currentDataVersion(): String {
        val inventory = localRecordInventoryVersion
        // Inventory "v7" and revision 3 give "v7-3"; a null inventory interpolates as "null-3".
        return cleanDataVersion("$inventory-$localTopologyRevision")
    }

    private fun bumpTopologyRevision() {
        synchronized(lock) {
            localTopologyRevision += 1
        }
        scheduleAdvertisementRefresh()
    }

    private suspend fun refreshRecordInventoryVersion() {
        val refreshed = opsRepository.inventoryVersion()
        // Only a changed version triggers a refresh.
        if (refreshed != localRecordInventoryVersion) {
            localRecordInventoryVersion = refreshed
            scheduleAdvertisementRefresh()
        }
    }

    private fun scheduleAdvertisementRefresh() {
        // Cancelling the pending job debounces refreshes, so a burst of revision or inventory
        // changes within 250 ms yields one advertisement refresh.
        advertisementRefreshJob?.cancel()
        // With no scope, nothing is scheduled and the refresh is skipped.
        advertisementRefreshJob = scope?.launch {
            delay(250)
            runCatching {
                refreshLocalServiceAdvertisement()
            }.onFailure { error ->
                logDiagnostic("advertisement refresh failed: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    companion object
}
