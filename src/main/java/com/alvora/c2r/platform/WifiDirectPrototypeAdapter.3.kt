package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEvent
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import java.net.ServerSocket
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lint's permission check is suppressed for the whole class, so the Wi-Fi Direct runtime
 * permissions must already be granted before any WifiP2pManager call here runs.
 */
@SuppressLint("MissingPermission")
class WifiDirectPrototypeAdapter(
    private val appContext: Context,
) : MeshRuntimeAdapter {
    private val lifecycleMutex = Mutex()
    private val lock = Any()

    private var scope: CoroutineScope? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var advertisementRefreshJob: Job? = null
    private var fieldTestJob: Job? = null
    private var eventSink: ((MeshRuntimeEvent) -> Unit)? = null
    private var lastGroupInfo: WifiP2pInfo? = null
    @Volatile private var localRecordInventoryVersion = "0-0"
    @Volatile private var localTopologyRevision = 0L
    private var connectingToGroupOwner = false
    private var connectingDeviceAddress: String? = null
    @Volatile private var fieldTestReceiverEnabled = false
    @Volatile private var connectCooldownUntilEpochMillis = 0L
    @Volatile private var activeGoElection: ActiveGoElection? = null

    private val knownPeers = LinkedHashMap<String, KnownPeer>()
    private val discoveryIdentityIndex = WifiDirectDiscoveryIdentityIndex()
    private val peerSyncLedger = LinkedHashMap<String, PeerSyncLedger>()
    private val remoteSimpleV1Advertisements = LinkedHashMap<String, SimpleV1Advertisement>()
    private val highestSimpleV1GenerationByBoot = LinkedHashMap<String, Long>()
    private val obsoleteSimpleV1Boots = LinkedHashMap<String, Long>()
    private val simpleV1FieldTests = SimpleV1FieldTestQueue()
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var advertisedLocalService: WifiP2pDnsSdServiceInfo? = null
    @Volatile private var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
    @Volatile private var simpleV1SessionRunning = false

    private val pendingFieldProbeAcks =
        ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestProbeAckPayload>>()
    private val pendingFieldServerAcks =
        ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestServerAckPayload>>()
    private val sourceFieldTestProbes =
        ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    private val receivedFieldTestSequences =
        ConcurrentHashMap<String, Set<Int>>()
    private val receivedServerFieldTestProbes =
        ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    private val serverUploadSessions =
        mutableSetOf<String>()

    override suspend fun stop() {
        // The whole teardown holds lifecycleMutex, so no other lifecycle call can interleave with
        // a half-cleared state.
        lifecycleMutex.withLock {
        // Manager and channel are captured first because both fields are nulled further down.
        val p2pManager = manager
        val p2pChannel = channel
        discoveryRefreshJob?.cancel()
        advertisementRefreshJob?.cancel()
        fieldTestJob?.cancel()
        simpleV1FieldTests.stop()
        // Cancelling the pending acks makes any coroutine awaiting them fail with a cancellation
        // instead of waiting forever once the maps are cleared below.
        pendingFieldProbeAcks.values.forEach { it.cancel() }
        pendingFieldServerAcks.values.forEach { it.cancel() }
        // The receiver and the framework requests are handled on the main thread; immediate skips
        // the redispatch when stop() is already on main.
        withContext(Dispatchers.Main.immediate) {
            // unregisterReceiver throws if the receiver is not registered, so a failure is
            // swallowed to keep stop() idempotent.
            receiver?.let { registered ->
                runCatching { appContext.unregisterReceiver(registered) }
            }
            receiver = null
            // Both are null when the mesh was never started, and stop() then only resets local
            // state.
            if (p2pManager != null && p2pChannel != null) {
                serviceRequest?.let { request ->
                    p2pManager.removeServiceRequest(p2pChannel, request, IgnoreActionListener)
                }
                p2pManager.clearServiceRequests(p2pChannel, IgnoreActionListener)
                p2pManager.clearLocalServices(p2pChannel, IgnoreActionListener)
                p2pManager.stopPeerDiscovery(p2pChannel, IgnoreActionListener)
                p2pManager.cancelConnect(p2pChannel, IgnoreActionListener)
            }
        }
        // Coroutine cancellation does not interrupt a blocking socket call, so sockets are closed
        // before the jobs and scope are cancelled.
        closeSocketsAndServer()
        acceptJob?.cancel()
        scope?.cancel()
        scope = null
        acceptJob = null
        discoveryRefreshJob = null
        advertisementRefreshJob = null
        fieldTestJob = null
        serverSocket = null
        manager = null
        channel = null
        serviceRequest = null
        advertisedLocalService = null
        eventSink = null
        lastGroupInfo = null
        connectingToGroupOwner = false
        connectingDeviceAddress = null
        activeGoElection = null
        connectCooldownUntilEpochMillis = 0L
        // These values match their declared initial values, so a later start sees fresh state.
        localRecordInventoryVersion = "0-0"
        localTopologyRevision = 0L
        fieldTestReceiverEnabled = false
        pendingFieldProbeAcks.clear()
        pendingFieldServerAcks.clear()
        sourceFieldTestProbes.clear()
        receivedFieldTestSequences.clear()
        receivedServerFieldTestProbes.clear()
        serverUploadSessions.clear()
        // These LinkedHashMaps are not thread-safe and are guarded by lock; the other collections
        // are concurrent maps or volatile fields.
        synchronized(lock) {
            knownPeers.clear()
            discoveryIdentityIndex.clear()
            peerSyncLedger.clear()
            remoteSimpleV1Advertisements.clear()
            highestSimpleV1GenerationByBoot.clear()
            obsoleteSimpleV1Boots.clear()
        }
        activeSimpleV1Pair = null
        simpleV1SessionRunning = false
        // Publishing empty state keeps observers from showing peers and sockets that no longer
        // exist.
        PrototypeMeshState.publishPeers(emptyList())
        PrototypeMeshState.updateConnectedSocketCount(0)
        PrototypeMeshState.updateGroup(false, null)
        PrototypeMeshState.updateStatus("Mesh stopped")
        logDiagnostic("mesh stopped: sockets and discovery resources released")
        }
    }

    /**
     * Results of teardown requests are discarded; a failure such as having nothing to cancel does
     * not stop the shutdown.
     */
    private object IgnoreActionListener : WifiP2pManager.ActionListener {
        override fun onSuccess() = Unit

        override fun onFailure(reason: Int) = Unit
    }

    companion object
}
