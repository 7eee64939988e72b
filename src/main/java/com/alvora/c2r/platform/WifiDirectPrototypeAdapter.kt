/*
 * Runs a Wi-Fi Direct mesh transport on Android. It publishes the local node's state as a DNS-SD
 * TXT record, decodes peers' records, and pairs with one peer at a time by exchanging REQUEST and
 * GRANT advertisements, then forms a Wi-Fi Direct group and runs a Simple V1 socket session over
 * TCP port 45779. start() creates the P2P channel, server socket, IO scope, broadcast receiver and
 * service discovery in that order, and stop() releases them and clears every map so the adapter
 * can be started again. Peer, socket, ledger and remote-advertisement maps are shared between
 * framework callbacks and coroutines and are guarded by one lock, while single flags and the
 * current advertisement are volatile. The adapter also drives field-test runs, answers field-test
 * probes and uploads complete probe sets from a gateway node over HTTP, and the top-level helpers
 * after the class clean wire strings and map role and layer enums.
 */
package com.alvora.c2r.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.util.Log
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer as ModelMessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.routing.DownstreamTransferValidation
import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.MessageLayer
import com.alvora.c2r.core.routing.UpstreamTransferValidation
import com.alvora.c2r.core.routing.WorstLinkClass
import com.alvora.c2r.data.local.LocalRecordCreateResult
import com.alvora.c2r.platform.simplev1.SimpleV1DirectNeighborObservation
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEvent
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import com.alvora.c2r.runtime.PrototypeDirectMessageCodec
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import com.alvora.c2r.runtime.PrototypeDirectMessageFrameType
import com.alvora.c2r.runtime.PrototypeFieldTestMode
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec
import com.alvora.c2r.runtime.simplev1.SimpleV1PeerRole
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements MeshRuntimeAdapter for the Wi-Fi Direct transport. Both callbacks default to no-ops.
 * onInboundTextStored runs once for each newly committed DIRECT_MESSAGE, COMMAND or BULLETIN
 * record whose final destination is this node. onInboundMissionStored runs with the active mission
 * snapshot after a MISSION record for this node commits. gatewaySyncUrl is the endpoint that
 * field-test probe uploads post to.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
internal class WifiDirectPrototypeAdapter(
    private val context: Context,
    internal val identity: AndroidNodeIdentity,
    private val opsRepository: PrototypeOpsRepository,
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator,
    private val exitRoutes: SimpleV1ExitRouteController,
    private val onInboundTextStored: (SimpleV1Record) -> Unit = {},
    private val onInboundMissionStored: (PrototypeRescueMissionSnapshot) -> Unit = {},
    private val gatewaySyncUrl: String = FIELD_TEST_SERVER_SYNC_URL,
) : MeshRuntimeAdapter {
    override val id: String = ADAPTER_ID

    // Receivers are registered on and unregistered from this application context, and system
    // services are looked up through it, so registration and removal always use the same context
    // object.
    internal val appContext = context.applicationContext
    // Serializes start() and stop(). Both hold it across their suspension points, so a stop cannot
    // interleave with a start that is still waiting on Wi-Fi Direct callbacks.
    private val lifecycleMutex = Mutex()
    // Monitor for knownPeers, discoveryIdentityIndex, peerSyncLedger, sockets, socketPeers, the
    // three remote-advertisement maps, localTopologyRevision and connectingToGroupOwner. Code that
    // reads several of these together takes it once.
    private val lock = Any()
    @Volatile
    private var localLabel: String = "C2R-${identity.shortLabel}"
    // Non-null only between start() and stop(). The many scope?.launch calls therefore do nothing
    // while the mesh is off instead of failing.
    internal var scope: CoroutineScope? = null
    // Set by start() and cleared by stop(); publishEvent drops events while it is null.
    private var eventSink: ((MeshRuntimeEvent) -> Unit)? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var serverSocket: ServerSocket? = null
    private var advertisedLocalService: WifiP2pDnsSdServiceInfo? = null
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var acceptJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var advertisementRefreshJob: Job? = null
    // Keyed by node id, or by "device:" plus the lower-cased device address while a peer's node id
    // is still unknown. upsertPeer moves the entry to the node-id key once the id resolves.
    private val knownPeers = LinkedHashMap<String, KnownPeer>()
    private val discoveryIdentityIndex = WifiDirectDiscoveryIdentityIndex()
    // Per-peer record of the data versions both sides had at the last sync. Insertion order
    // decides eviction once the map grows past MAX_SYNC_LEDGER_PEERS.
    private val peerSyncLedger = LinkedHashMap<String, PeerSyncLedger>()
    // Every socket the adapter has registered and not yet closed. A socket can be here before
    // socketPeers knows its peer, and flushPendingFrames treats such a socket as possibly
    // belonging to a directed record's target.
    private val sockets = LinkedHashSet<Socket>()
    // Maps a socket to the node id learned for it. rememberSocketPeer adds the entry, and
    // closeSocket or closePeerSockets removes it together with the socket.
    private val socketPeers = LinkedHashMap<Socket, String>()
    // A fresh boot id per process instance.
    private val simpleV1BootId = "b-${UUID.randomUUID()}"
    // Counter for outgoing advertisement generations. Generation 1 belongs to the initial
    // advertisement, and every later one takes nextSimpleV1AdvertisementGeneration first, so
    // generations rise within this boot id and out-of-order TXT records can be dropped.
    private var simpleV1AdvertisementGeneration = 1L
    @Volatile
    private var simpleV1Advertisement = initialSimpleV1Advertisement()
    // Latest accepted advertisement per remote node id. evaluateSimpleV1Pairing reads it to find
    // every live REQUEST aimed at this node.
    private val remoteSimpleV1Advertisements = LinkedHashMap<String, SimpleV1Advertisement>()
    // Highest generation seen per "nodeId|bootId" key. An advertisement with a lower generation
    // for the same key is rejected; an equal generation passes.
    private val highestSimpleV1GenerationByBoot = LinkedHashMap<String, Long>()
    // Boot ids replaced by a newer boot of the same node, each mapped to the time until which its
    // advertisements are refused.
    private val obsoleteSimpleV1Boots = LinkedHashMap<String, Long>()
    // Set by start() and stamped into every MeshRuntimeEvent that publishEvent builds.
    private var currentGeneration = 0L

    // stop() also writes this reset value. currentDataVersion() joins it with
    // localTopologyRevision, so the reset state gives "0-0-0".
    @Volatile private var localRecordInventoryVersion = "0-0"
    @Volatile private var localMetadata = PrototypeNodeMetadata()
    @Volatile private var localTopologyRevision = 0L
    internal var connectingDeviceAddress: String? = null
    private var connectingToGroupOwner = false
    @Volatile private var gatewayLeaseEpoch = 1L
    // At most one group-owner election exists at a time. It counts as active for 45 s after it
    // starts, and during that window discovery refreshes and new elections are skipped.
    @Volatile internal var activeGoElection: ActiveGoElection? = null
    // The single pairing in progress. registerSocket runs a session only while this pair is still
    // active, and every session clears it when done.
    @Volatile internal var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
    // Time of the last discovery request. Non-forced refreshes within
    // DISCOVERY_REFRESH_MIN_INTERVAL_MILLIS (12 s) of it are skipped.
    private var lastDiscoveryRequestAtEpochMillis = 0L
    // Until this wall-clock time, discovery refreshes and new elections are skipped. A connect
    // failure sets it 20 s ahead for BUSY and 12 s ahead for other reasons; an expired election or
    // pair sets it 12 s ahead.
    @Volatile internal var connectCooldownUntilEpochMillis = 0L
    internal var lastDiscoveryFailureAtEpochMillis = 0L
    internal var lastGroupInfo: WifiP2pInfo? = null
    // Queue of field-test work. Its start, stop, claim and reserve calls decide whether field-test
    // REQUEST advertisements and sessions may happen.
    private val simpleV1FieldTests = SimpleV1FieldTestQueue()
    private val simpleV1FieldTestEvidence =
        SimpleV1FieldTestOpsEvidenceSink(opsRepository)
    // The source-probe map only holds read-only Map values, so recording a new probe means
    // storing a replacement value under the key; the two received maps are filled in place.
    private val pendingFieldProbeAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestProbeAckPayload>>()
    // Keyed by session id. handleFieldServerAck completes the entry once the returned digest
    // covers the exact 100-probe set.
    private val pendingFieldServerAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestServerAckPayload>>()
    private val sourceFieldTestProbes = ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    // Sequences of DIRECT probes received per session. When the set reaches PROBE_COUNT, the
    // session is finished and the entry dropped.
    private val receivedFieldTestSequences = ConcurrentHashMap<String, MutableSet<Int>>()
    // Non-DIRECT probes received per session at a gateway node. They are keyed by sequence, so a
    // repeated sequence replaces the earlier probe instead of raising the count.
    private val receivedServerFieldTestProbes = ConcurrentHashMap<String, MutableMap<Int, PrototypeFieldTestProbePayload>>()
    // Sessions whose gateway upload has been launched. Set.add returning false stops a second
    // upload for the same session until completeServerFieldTestAtGateway removes it.
    private val serverUploadSessions = Collections.synchronizedSet(mutableSetOf<String>())
    // Gates acceptance of incoming field-test requests, sockets and probes. startFieldTest turns
    // it on; setFieldTestMode(false) or stop() turns it off.
    @Volatile private var fieldTestReceiverEnabled = false
    // True only while a SimpleV1SocketSession runs. It forces BUSY advertisements and blocks both
    // granting and expiring the pair.
    @Volatile private var simpleV1SessionRunning = false
    private var fieldTestJob: Job? = null

    // Order matters. Shared state is reset first so the UI shows the attempt. The feature and
    // permission checks throw IllegalArgumentException before any resource is made. Any failed
    // Wi-Fi Direct action later surfaces as an IllegalStateException from awaitWifiAction and ends
    // start() with that exception.
    override suspend fun start(
        generation: Long,
        eventSink: (com.alvora.c2r.runtime.MeshRuntimeEvent) -> Unit,
    ) {
        lifecycleMutex.withLock {
            currentGeneration = generation
            this.eventSink = eventSink
            PrototypeMeshState.resetForNode(
                identity.nodeId.value,
                localLabel,
                PROTOTYPE_PORT,
                "Starting Wi-Fi Direct prototype",
            )
            PrototypeMeshState.updateLocalRoute(localMetadata.toRouteSnapshot())
            if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
                throw IllegalArgumentException("Wi-Fi Direct is not available on this device")
            }
            if (!hasWifiDirectPermission()) {
                throw IllegalArgumentException("Wi-Fi Direct runtime permission is not granted")
            }
            val p2pManager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
                ?: error("Wi-Fi Direct manager is unavailable")
            // The channel is created on the main thread. A null result from P2pChannelInitializer
            // ends start() with IllegalStateException from error().
            val p2pChannel = withContext(Dispatchers.Main.immediate) {
                P2pChannelInitializer(p2pManager, this@WifiDirectPrototypeAdapter).run()
            } ?: error("Wi-Fi Direct channel could not be initialized")
            manager = p2pManager
            channel = p2pChannel

            // reuseAddress must be set before bind. It lets a restart bind PROTOTYPE_PORT again
            // while connections from the previous run are still in TIME_WAIT.
            serverSocket = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(PROTOTYPE_PORT))
            }
            // SupervisorJob keeps one failed child, such as a socket session that throws, from
            // cancelling the accept loop, the discovery loop or other sessions.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            acceptJob = scope?.launch {
                acceptLoop()
            }
            // Read before the first advertisement decision, so the data version published at start
            // matches the stored records.
            localRecordInventoryVersion = opsRepository.inventoryVersion()
            localTopologyRevision = 0L
            // Runs only after the scope exists, because setting an advertisement launches its
            // debounced refresh on that scope. It runs before localServiceInfo(), so the first TXT
            // record already reflects queued work.
            refreshSimpleV1AdvertisementDecision()

            withContext(Dispatchers.Main.immediate) {
                registerReceiver()
                registerDnsSdListeners(p2pManager, p2pChannel)
                // Clears services and requests left on the channel by an earlier run. Their
                // results are ignored, so these two calls never abort start().
                p2pManager.clearLocalServices(p2pChannel, IgnoreActionListener)
                p2pManager.clearServiceRequests(p2pChannel, IgnoreActionListener)
                val localServiceInfo = localServiceInfo()
                advertisedLocalService = localServiceInfo
                // Each awaitWifiAction suspends the coroutine until the framework reports success.
                // A failure reason throws and aborts the remaining steps.
                awaitWifiAction("add local C2R service") { listener ->
                    p2pManager.addLocalService(p2pChannel, localServiceInfo, listener)
                }
                val request = WifiP2pDnsSdServiceRequest.newInstance()
                serviceRequest = request
                awaitWifiAction("add C2R service request") { listener ->
                    p2pManager.addServiceRequest(p2pChannel, request, listener)
                }
                // The timestamp is taken inside the action, so the throttle in
                // refreshServiceDiscovery counts from this first request.
                awaitWifiAction("discover C2R services") { listener ->
                    lastDiscoveryRequestAtEpochMillis = System.currentTimeMillis()
                    p2pManager.discoverServices(p2pChannel, listener)
                }
                requestPeersWithPermission(p2pManager, p2pChannel)
            }
            // Launched last, so the 15 s loop only starts after every setup step above has
            // succeeded.
            discoveryRefreshJob = scope?.launch {
                discoveryRefreshLoop()
            }
            PrototypeMeshState.updateStatus("Discovering C2R Wi-Fi Direct peers")
            publishEvent(
                kind = com.alvora.c2r.runtime.MeshRuntimeEventKind.DISCOVERY_STARTED,
                detail = "wifi-direct service discovery started",
            )
            logDiagnostic("mesh started: service discovery active on port 45779")
        }
    }

    // Cancels background jobs first so no loop starts new Wi-Fi Direct work. It then removes the
    // receiver and services on the main thread, closes sockets, cancels the scope and resets every
    // field. Each step tolerates null fields, so calling stop() after a failed or missing start
    // only resets state.
    override suspend fun stop() {
        lifecycleMutex.withLock {
        val p2pManager = manager
        val p2pChannel = channel
        discoveryRefreshJob?.cancel()
        advertisementRefreshJob?.cancel()
        fieldTestJob?.cancel()
        simpleV1FieldTests.stop()
        // Cancelling the deferreds wakes any coroutine awaiting an ACK with CancellationException
        // before the maps are cleared below.
        pendingFieldProbeAcks.values.forEach { it.cancel() }
        pendingFieldServerAcks.values.forEach { it.cancel() }
        withContext(Dispatchers.Main.immediate) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is wrapped.
            receiver?.let { registered ->
                runCatching { appContext.unregisterReceiver(registered) }
            }
            receiver = null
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
        // Closing the server socket makes the blocked accept() in acceptLoop throw, which ends
        // that loop. The scope is cancelled only after the sockets are closed.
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
        localRecordInventoryVersion = "0-0"
        localTopologyRevision = 0L
        fieldTestReceiverEnabled = false
        pendingFieldProbeAcks.clear()
        pendingFieldServerAcks.clear()
        sourceFieldTestProbes.clear()
        receivedFieldTestSequences.clear()
        receivedServerFieldTestProbes.clear()
        serverUploadSessions.clear()
        // Framework callbacks also touch these maps, so they are cleared under the same lock those
        // callbacks take.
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
        PrototypeMeshState.publishPeers(emptyList())
        PrototypeMeshState.updateConnectedSocketCount(0)
        PrototypeMeshState.updateGroup(false, null)
        PrototypeMeshState.updateStatus("Mesh stopped")
        logDiagnostic("mesh stopped: sockets and discovery resources released")
        }
    }

    // Hands the record to the coordinator and maps the outcome. Stored publishes the UI
    // projection, re-runs the advertisement decision so new work can become a REQUEST, and returns
    // Queued(1). Quarantined returns Rejected with its reason code. Any exception, including one
    // thrown while building the NodeId, returns Rejected with its message, or with "<kind> record
    // was rejected" when there is none. A null target passes a null NodeId.
    suspend fun sendRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: String?,
    ): PrototypeSendResult =
        runCatching {
            simpleV1Coordinator.enqueueLocalRecord(
                kind,
                body,
                targetPeerNodeId?.let(::NodeId),
            )
        }.fold(
            onSuccess = { result ->
                when (result) {
                    is LocalRecordCreateResult.Stored -> {
                        simpleV1Coordinator.publishUiProjection(SendRecordDisplayLabel(this@WifiDirectPrototypeAdapter))
                        refreshSimpleV1AdvertisementDecision()
                        publishEvent(
                            MeshRuntimeEventKind.MESSAGE_SENT,
                            "${kind.name.lowercase()} record ${result.record.recordId.value} queued",
                        )
                        PrototypeSendResult.Queued(recordCount = 1)
                    }
                    is LocalRecordCreateResult.Quarantined -> {
                        PrototypeSendResult.Rejected(reason = result.reasonCode)
                    }
                }
            },
            onFailure = { error ->
                PrototypeSendResult.Rejected(
                    reason = error.message ?: "${kind.name.lowercase()} record was rejected",
                )
            },
        )

    suspend fun updateRescueMissionLifecycle(
        status: PrototypeMissionLifecycleStatus,
    ): Boolean {
        // Any result other than Stored, including a quarantined transition, returns false with no
        // projection or event.
        val transition =
            simpleV1Coordinator.advanceMissionLifecycle(status) as? LocalRecordCreateResult.Stored
                ?: return false
        simpleV1Coordinator.publishMissionProjection()
        simpleV1Coordinator.publishUiProjection(UpdateRescueMissionDisplayLabel(this))
        refreshSimpleV1AdvertisementDecision()
        publishEvent(
            MeshRuntimeEventKind.MESSAGE_SENT,
            "rescue mission ${status.persistedCode} queued as ${transition.record.recordId.value}",
        )
        return true
    }

    private suspend fun flushServerChatToServer(forceManual: Boolean = false): Int {
        return 0
    }

    // Normalises the metadata and picks the label; a blank display name falls back to "C2R-" plus
    // the short label. It stores both and pushes label and route to the repository and shared
    // state. Fields other than role, gradient, route, server hello and label, such as location,
    // are stored without touching the topology revision.
    fun updateNodeMetadata(metadata: PrototypeNodeMetadata) {
        val normalizedMetadata = metadata.normalized()
        val nextLabel =
            normalizedMetadata.displayName.ifBlank {
                "C2R-${identity.shortLabel}"
            }
        // The advertisement only changes when a field it carries or the label differs.
        val metadataChanged =
            localMetadata.roleCode != normalizedMetadata.roleCode ||
                localMetadata.gradient != normalizedMetadata.gradient ||
                localMetadata.routeToGateway != normalizedMetadata.routeToGateway ||
                localMetadata.serverHelloOk != normalizedMetadata.serverHelloOk ||
                localLabel != nextLabel
        // Only a false-to-true change of serverHelloOk starts a new lease epoch. coerceAtLeast(1)
        // keeps it positive even if the clock reads zero or less.
        if (normalizedMetadata.serverHelloOk && !localMetadata.serverHelloOk) {
            gatewayLeaseEpoch = System.currentTimeMillis().coerceAtLeast(1L)
        }
        localMetadata = normalizedMetadata
        localLabel = nextLabel
        opsRepository.updateLocalLabel(nextLabel)
        PrototypeMeshState.updateNodeLabel(nextLabel)
        PrototypeMeshState.updateLocalRoute(normalizedMetadata.toRouteSnapshot())
        // A changed advertised field bumps the topology revision, which changes the data version,
        // and re-runs the advertisement decision on the scope. With the mesh off, only the
        // revision changes.
        if (metadataChanged) {
            bumpTopologyRevision()
            scope?.launch { refreshSimpleV1AdvertisementDecision() }
        }
    }

    // Lets callers re-run the advertisement decision after outside changes. It does nothing while
    // the mesh is off.
    fun refreshOutboundDemand() {
        scope?.launch { refreshSimpleV1AdvertisementDecision() }
    }

    // Enabling only admits incoming field-test work; disabling also stops a running local run.
    fun setFieldTestMode(enabled: Boolean) {
        fieldTestReceiverEnabled = enabled
        if (!enabled && fieldTestJob?.isActive == true) {
            stopFieldTest()
        }
    }

    // Checks run in this order: mesh running, no active run, a supported path, then a target that
    // is neither blank nor this node. The first failure is reported through
    // serviceScopeRejectFieldTest and nothing starts. On success, receiver mode is enabled and
    // runFieldTest is launched on the mesh scope.
    fun startFieldTest(
        path: String,
        targetPeerNodeId: String,
    ) {
        val runScope = scope
        if (runScope == null) {
            serviceScopeRejectFieldTest(path, targetPeerNodeId, "Mesh is not running")
            return
        }
        if (fieldTestJob?.isActive == true) {
            serviceScopeRejectFieldTest(
                path,
                targetPeerNodeId,
                "A Field Test run is already active",
            )
            return
        }
        // fromUserPath returns null for a path it does not support, which ends startFieldTest with
        // a rejection.
        val fieldPath =
            SimpleV1FieldTestPath.fromUserPath(path) ?: run {
                serviceScopeRejectFieldTest(
                    path,
                    targetPeerNodeId,
                    "Passive Field Test requires a verified fixed multi-hop route",
                )
                return
            }
        if (targetPeerNodeId.isBlank() || targetPeerNodeId == identity.nodeId.value) {
            serviceScopeRejectFieldTest(path, targetPeerNodeId, "Select a valid target node")
            return
        }
        // The queue can refuse a start even when fieldTestJob is idle. Its exception message
        // becomes the rejection reason.
        runCatching {
            simpleV1FieldTests.start(
                sessionId = UUID.randomUUID().toString(),
                path = fieldPath,
                targetPeerNodeId = targetPeerNodeId,
            )
        }.onSuccess { run ->
            fieldTestReceiverEnabled = true
            fieldTestJob =
                runScope.launch {
                    runFieldTest(run)
                }
        }.onFailure { failure ->
            serviceScopeRejectFieldTest(
                path,
                targetPeerNodeId,
                failure.message ?: "A Field Test run is already active",
            )
        }
    }

    fun stopFieldTest() {
        simpleV1FieldTests.stop()
        fieldTestJob?.cancel()
    }

    // Reports a refused field-test start. With the mesh off, it writes progress straight to shared
    // state; otherwise the repository records the rejection on the mesh scope.
    private fun serviceScopeRejectFieldTest(
        path: String,
        targetPeerNodeId: String,
        reason: String,
    ) {
        val runScope = scope
        if (runScope == null) {
            // Without a running scope the rejection goes straight to the shared mesh state.
            PrototypeMeshState.updateFieldTestProgress(
                PrototypeFieldTestProgressSnapshot(
                    path = path,
                    targetPeerNodeId = targetPeerNodeId,
                    status = reason,
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            return
        }
        runScope.launch {
            opsRepository.rejectFieldTestStart(path, targetPeerNodeId, reason)
        }
    }

    // Runs a field test: begins the session, refreshes advertisement and discovery, waits for the
    // test to complete within its time limit, then reports the final status and stops the session.
    private suspend fun runFieldTest(run: SimpleV1FieldTestRunSnapshot) {
        // Starts as "failed", so an exception thrown before a status is assigned still records a
        // failure in the finally block.
        var finalStatus = "failed"
        try {
            opsRepository.beginFieldTestSession(
                run.sessionId,
                run.path.displayName,
                run.targetPeerNodeId,
                "sender",
            )
            refreshSimpleV1AdvertisementDecision()
            refreshServiceDiscovery(reason = "field_test_start", force = true)

            // The loop re-runs the advertisement decision and the group-owner connect every 200 ms
            // until the queue reports completion; a missing snapshot also ends it.
            // withTimeoutOrNull yields null on timeout, and the trailing "== true" maps both null
            // and false to not completed.
            val completedWithinLimit = withTimeoutOrNull(SimpleV1FieldTestLimits.RUN_TIMEOUT_MILLIS) {
                while (isActive && simpleV1FieldTests.snapshot(run.sessionId)?.completed == false) {
                    refreshSimpleV1AdvertisementDecision()
                    maybeConnectToGroupOwner()
                    delay(FIELD_TEST_ARBITER_POLL_MILLIS)
                }
                simpleV1FieldTests.snapshot(run.sessionId)?.completed == true
            } == true
            // Completion alone is not success. DIRECT needs destination ACKs equal to PROBE_COUNT,
            // and other paths need transit ACKs equal to it. For example, 97 destination ACKs on a
            // completed DIRECT run give "incomplete: destination ACK 97/100".
            val progress = PrototypeMeshState.snapshot.value.fieldTest
            finalStatus = if (!completedWithinLimit) {
                "incomplete: Field Test timed out"
            } else if (run.path == SimpleV1FieldTestPath.DIRECT) {
                if (progress.destinationAckCount == SimpleV1FieldTestLimits.PROBE_COUNT) {
                    "completed"
                } else {
                    "incomplete: destination ACK ${progress.destinationAckCount}/100"
                }
            } else {
                if (progress.transitAckCount == SimpleV1FieldTestLimits.PROBE_COUNT) {
                    "edge complete; server ACK evidence pending upload"
                } else {
                    "incomplete: transit ACK ${progress.transitAckCount}/100"
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation records "stopped" and is rethrown, so the job still ends as cancelled.
            finalStatus = "stopped"
            throw cause
        } catch (cause: Exception) {
            // The message is cut to 96 characters; a null message falls back to the exception's
            // simple class name.
            finalStatus = "failed: ${cause.message?.take(96) ?: cause::class.java.simpleName}"
            logDiagnostic("field test failed: $finalStatus")
        } finally {
            simpleV1FieldTests.stop(run.sessionId)
            // NonCancellable lets the repository write and the advertisement refresh finish even
            // when the run was cancelled.
            withContext(NonCancellable) {
                opsRepository.finishFieldTestSession(
                    run.sessionId,
                    run.path.displayName,
                    run.targetPeerNodeId,
                    "sender",
                    finalStatus,
                )
                refreshSimpleV1AdvertisementDecision()
            }
            // A run started meanwhile owns fieldTestJob now; only this run's own reference is cleared.
            if (fieldTestJob === currentCoroutineContext()[Job]) fieldTestJob = null
        }
    }

    // Returns an open socket to the target at once if one exists. Otherwise it forgets the ledger
    // entry for the target, so shouldSyncWithPeer sees no last-synced versions, and bumps the
    // topology revision. It then forces discovery and polls every 200 ms for up to
    // FIELD_TEST_SOCKET_WAIT_MILLIS (20 s), returning null if no socket appears.
    private suspend fun awaitFieldTestTargetSocket(targetPeerNodeId: String): Socket? {
        currentSocketFor(targetPeerNodeId)?.let { return it }
        synchronized(lock) {
            peerSyncLedger.remove(targetPeerNodeId)
        }
        bumpTopologyRevision()
        refreshServiceDiscovery("field_test_start", force = true)
        maybeConnectToGroupOwner()
        // Poll for an open socket to the target peer, nudging the group-owner connection between checks.
        return withTimeoutOrNull(FIELD_TEST_SOCKET_WAIT_MILLIS) {
            while (true) {
                currentSocketFor(targetPeerNodeId)?.let { return@withTimeoutOrNull it }
                delay(200)
                maybeConnectToGroupOwner()
            }
            null
        }
    }

    // Picks the first still-open socket mapped to the target. Sockets whose peer is not yet known
    // never match.
    private fun currentSocketFor(targetPeerNodeId: String): Socket? = synchronized(lock) {
        sockets.firstOrNull { socket -> !socket.isClosed && socketPeers[socket] == targetPeerNodeId }
    }

    // For example, session "s1" and sequence 7 give "s1:7".
    private fun fieldTestAckKey(sessionId: String, sequence: Int): String = "$sessionId:$sequence"

    // Forces a discovery pass on the mesh scope: prune and republish peers, request services
    // ignoring the 12 s throttle, then connect to a known group owner. With the mesh off, it only
    // sets a status.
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

    // Joins the record inventory version with the topology revision and cleans the result;
    // inventory "12-3" with revision 4 gives "12-3-4". A change to either part changes the version
    // that ledger comparisons use.
    private fun currentDataVersion(): String {
        val inventory = localRecordInventoryVersion
        return cleanDataVersion("$inventory-$localTopologyRevision")
    }

    // The increment is under lock because upsert paths call this from framework callbacks and
    // coroutines. A service refresh is then scheduled, as for any advertisement change.
    private fun bumpTopologyRevision() {
        synchronized(lock) {
            localTopologyRevision += 1
        }
        scheduleAdvertisementRefresh()
    }

    // Schedules a refresh only when the repository reports a different version.
    private suspend fun refreshRecordInventoryVersion() {
        val refreshed = opsRepository.inventoryVersion()
        if (refreshed != localRecordInventoryVersion) {
            localRecordInventoryVersion = refreshed
            scheduleAdvertisementRefresh()
        }
    }

    // Debounces refreshes. Each call cancels the pending job and starts a new 250 ms delay, so a
    // burst of changes yields one remove-and-add of the service using the latest advertisement.
    // Failures are logged, not thrown. With the mesh off, the job field becomes null.
    private fun scheduleAdvertisementRefresh() {
        advertisementRefreshJob?.cancel()
        advertisementRefreshJob = scope?.launch {
            delay(ADVERTISEMENT_REFRESH_DEBOUNCE_MILLIS)
            runCatching {
                refreshLocalServiceAdvertisement()
            }.onFailure { error ->
                logDiagnostic("advertisement refresh failed: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Sends queued frames to the open sockets (only the record's peer for directed kinds)
    // and records each send result in the ops repository.
    private suspend fun flushPendingFrames(
        excludedSocket: Socket? = null,
        showNoPeerMessage: Boolean = false,
    ): PrototypeSendResult {
        // At most MAX_PENDING_FLUSH (24) queued frames are handled per call; the rest wait for a
        // later flush.
        val pending = opsRepository.pendingFramesForFlush(MAX_PENDING_FLUSH)
        if (pending.isEmpty()) {
            return PrototypeSendResult.Sent(socketCount = 0, recordCount = 0)
        }

        // The snapshot is taken under lock, but the writes below happen outside it. A socket
        // closed in the meantime just fails its write.
        val currentSockets = synchronized(lock) {
            sockets.filter { it != excludedSocket && !it.isClosed }.toList()
        }
        var socketWrites = 0
        var recordsSent = 0
        // With no usable socket, nothing is marked failed, so every pending record stays queued.
        // The optional message also nudges the group-owner connection.
        if (currentSockets.isEmpty()) {
            if (showNoPeerMessage) {
                maybeConnectToGroupOwner()
                PrototypeMeshState.addMessage(
                    PrototypeMessageSnapshot(
                        direction = PrototypeMessageDirection.SYSTEM,
                        peerLabel = "mesh",
                        body = "Queued locally; no connected C2R peer socket yet",
                        atEpochMillis = System.currentTimeMillis(),
                        kind = "QUEUE",
                        deliveryState = "QUEUED",
                    ),
                )
            }
            return PrototypeSendResult.NoConnectedPeer
        }

        for (queued in pending) {
            // Only TEXT, MISSION_ASSIGNMENT and MISSION_STATUS go to their lastPeerNodeId. Every
            // other kind, and a directed kind with no peer recorded, is written to all sockets.
            val targetNodeId = queued.record.lastPeerNodeId.takeIf {
                queued.record.kindCode in setOf("TEXT", "MISSION_ASSIGNMENT", "MISSION_STATUS")
            }
            val destinations = if (targetNodeId == null) {
                currentSockets
            } else {
                synchronized(lock) {
                    currentSockets.filter { socketPeers[it] == targetNodeId }
                }
            }
            // When no socket reaches the target, mission kinds stay queued silently. Any record
            // also stays queued while some socket has no known peer yet, since that socket may
            // belong to the target. Only otherwise is the record marked failed, with the target's
            // last 8 characters in the reason.
            if (destinations.isEmpty()) {
                if (queued.record.kindCode in setOf("MISSION_ASSIGNMENT", "MISSION_STATUS")) {
                    continue
                }
                val hasUnknownSocket = synchronized(lock) {
                    targetNodeId != null && currentSockets.any { socketPeers[it] == null }
                }
                if (hasUnknownSocket) {
                    continue
                }
                val reason = targetNodeId
                    ?.let { "target peer is not connected: ${it.takeLast(8)}" }
                    ?: "no connected C2R peer socket"
                opsRepository.markSendFailed(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    reason = reason,
                )
                continue
            }

            var recordSockets = 0
            // A failed write closes that socket. recordSockets counts only the successful writes
            // for this record.
            destinations.forEach { socket ->
                runCatching {
                    writeFrame(socket, queued.frame)
                    recordSockets++
                    socketWrites += 1
                }.onFailure {
                    closeSocket(socket)
                }
            }

            // When at least one write succeeded, the record is marked sent and each peer reached
            // gets its ledger updated with the current local data version.
            if (recordSockets > 0) {
                opsRepository.markSentToPeer(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    socketCount = recordSockets,
                )
                synchronized(lock) {
                    destinations.mapNotNull { socketPeers[it] }.toSet()
                }.forEach { peerNodeId ->
                    markLocalVersionShared(peerNodeId)
                }
                recordsSent += 1
            } else {
                opsRepository.markSendFailed(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    reason = "all connected sockets rejected the frame write",
                )
            }
        }

        // Returns Sent when at least one record went out. Otherwise the socket count is
        // republished, since failed writes may have closed sockets, and NoConnectedPeer is
        // returned.
        if (recordsSent > 0) {
            publishEvent(
                MeshRuntimeEventKind.MESSAGE_SENT,
                "prototype queue flushed: $recordsSent record(s), $socketWrites socket write(s)",
            )
            return PrototypeSendResult.Sent(
                socketCount = socketWrites,
                recordCount = recordsSent,
            )
        }
        PrototypeMeshState.updateConnectedSocketCount(synchronized(lock) { sockets.size })
        return PrototypeSendResult.NoConnectedPeer
    }

    // Runs every 15 s until the scope is cancelled. Expired elections are cleared first, and
    // because that sets a 12 s cooldown, the discovery request later in the same pass is skipped.
    private suspend fun discoveryRefreshLoop() {
        while (true) {
            delay(DISCOVERY_REFRESH_INTERVAL_MILLIS)
            recoverExpiredGoElection()
            pruneAndPublishKnownPeers()
            refreshSimpleV1AdvertisementDecision()
            refreshServiceDiscovery(reason = "periodic", force = false)
            maybeConnectToGroupOwner()
        }
    }

    // Guards run in order: manager and channel present, permission granted, no formed group or
    // active election, cooldown over, and for non-forced calls at least 12 s since the last
    // request. force bypasses only that last throttle, so a forced call during a cooldown still
    // does nothing.
    internal suspend fun refreshServiceDiscovery(reason: String, force: Boolean) {
        val p2pManager = manager ?: return
        val p2pChannel = channel ?: return

        if (!hasWifiDirectPermission()) {
            PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
            logDiagnostic("discovery refresh skipped: missing Wi-Fi Direct permission")
            return
        }

        val now = System.currentTimeMillis()
        val election = activeGoElection

        val groupInfo = lastGroupInfo
        // A formed group, or an election still inside its 45 s window, suppresses discovery. Only
        // a manual refresh explains why in the status.
        if (groupInfo?.groupFormed == true || election?.isActive(now) == true) {
            if (reason == "manual") {
                PrototypeMeshState.updateStatus(
                    if (lastGroupInfo?.groupFormed == true) {
                        "Wi-Fi Direct group is active"
                    } else {
                        "Wi-Fi Direct role negotiation is in progress"
                    }
                )
            }
            return
        }

        if (now < connectCooldownUntilEpochMillis) {
            return
        }

        if (!force && now - lastDiscoveryRequestAtEpochMillis < DISCOVERY_REFRESH_MIN_INTERVAL_MILLIS) {
            return
        }
        // Recorded before the main-thread dispatch, so a non-forced caller arriving meanwhile is
        // throttled.
        lastDiscoveryRequestAtEpochMillis = now

        withContext(Dispatchers.Main.immediate) {
            requestPeersWithPermission(p2pManager, p2pChannel)
            p2pManager.discoverServices(p2pChannel, RefreshServiceDiscoveryListener(reason, this@WifiDirectPrototypeAdapter, now))
        }
    }

    // The instance name is SERVICE_INSTANCE_PREFIX plus the short label. The TXT map comes from
    // SimpleV1AdvertisementCodec applied to the current advertisement.
    private fun localServiceInfo(): WifiP2pDnsSdServiceInfo =
        WifiP2pDnsSdServiceInfo.newInstance(
            "$SERVICE_INSTANCE_PREFIX${identity.shortLabel}",
            SERVICE_REG_TYPE,
            SimpleV1AdvertisementCodec.encode(simpleV1Advertisement)
        )

    // The advertisement in place before start() decides anything: a NORMAL role, gradient B, no
    // mode fields and generation 1.
    private fun initialSimpleV1Advertisement(): SimpleV1Advertisement {
        return SimpleV1Advertisement(
            nodeId = identity.nodeId.value,
            bootId = simpleV1BootId,
            generation = simpleV1AdvertisementGeneration,
            role = SimpleV1AdvertisedRole.NORMAL,
            gradient = SimpleV1AdvertisedGradient.B
        )
    }

    private fun presenceAdvertisement(
        generation: Long,
        mode: SimpleV1AdvertisementMode = SimpleV1AdvertisementMode.IDLE,
        peerNodeId: String? = null,
        ticketId: String? = null,
        layer: SimpleV1AdvertisedLayer? = null,
        overdue: Boolean? = null,
        waitBucket: Int? = null,
        pairKey: String? = null,
        workRevision: Long? = null,
        workExpiresAtEpochMs: Long? = null
    ): SimpleV1Advertisement {
        // The route projection is taken at build time, so each new advertisement carries the route
        // state of that instant.
        val route = exitRoutes.advertisementProjection(EpochMillis(System.currentTimeMillis()))
        // A zero-hop gradient means this node is itself the exit.
        val isGateway = (route.gradient as? SimpleV1AdvertisedGradient.W)?.hopCount == 0
        // REQUEST and GRANT leave the route out: with it, a node that has a parent exceeds the
        // codec's 384-byte TXT cap. Peers keep the route from the IDLE and BUSY advertisements.
        val routed = mode == SimpleV1AdvertisementMode.IDLE || mode == SimpleV1AdvertisementMode.BUSY
        // Gateway roles need a zero-hop W gradient from the route projection, not just metadata.
        // Rescue roles come from metadata alone.
        val role = when {
            isGateway && localMetadata.rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE_GATEWAY
            isGateway -> SimpleV1AdvertisedRole.GATEWAY
            localMetadata.rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE
            else -> SimpleV1AdvertisedRole.NORMAL
        }
        // Route fields are copied only for IDLE and BUSY; mode fields are set only when callers
        // pass them.
        return SimpleV1Advertisement(
            nodeId = identity.nodeId.value,
            bootId = simpleV1BootId,
            generation = generation,
            role = role,
            exitNodeId = route.exitNodeId?.takeIf { routed },
            exitEpoch = route.exitEpoch?.takeIf { routed },
            gradient = route.gradient.takeIf { routed },
            worstLinkClass = route.worstLinkClass?.takeIf { routed },
            parentNodeId = route.parentNodeId?.takeIf { routed },
            routeSequence = route.routeSequence?.takeIf { routed },
            routeExpiresAtEpochMs = route.routeExpiresAtEpochMs?.takeIf { routed },
            mode = mode,
            peerNodeId = peerNodeId,
            ticketId = ticketId,
            layer = layer,
            overdue = overdue,
            waitBucket = waitBucket,
            pairKey = pairKey,
            workRevision = workRevision,
            workExpiresAtEpochMs = workExpiresAtEpochMs
        )
    }

    // Decides the next advertisement. An unexpired, uncompleted pair keeps the current one. A
    // finished or expired pair is dropped, and its field-test ticket is released if it was one. A
    // running session or formed group gives BUSY. Otherwise the coordinator's radio demand gives
    // an operational REQUEST; without it, a reserved field-test ticket gives a DIRECT REQUEST, or
    // the node falls back to IDLE presence.
    internal suspend fun refreshSimpleV1AdvertisementDecision() {
        val now = System.currentTimeMillis()
        val currentPair = activeSimpleV1Pair
        // orZero treats a request without an expiry as expired at 0, so such a pair is always
        // cleared.
        if (currentPair != null && now < currentPair.request.workExpiresAtEpochMs.orZero() && !currentPair.completed) {
            return
        }
        if (currentPair != null) {
            if (isSimpleV1FieldTestTicket(currentPair.request.ticketId)) {
                simpleV1FieldTests.releaseUnclaimed(requireNotNull(currentPair.request.ticketId))
            }
            activeSimpleV1Pair = null
        }
        // BUSY carries a work expiry 10 s ahead. It is renewed with a new generation on every call
        // while the session or group lasts.
        if (simpleV1SessionRunning || lastGroupInfo?.groupFormed == true) {
            setSimpleV1Advertisement(
                presenceAdvertisement(
                    nextSimpleV1AdvertisementGeneration(),
                    SimpleV1AdvertisementMode.BUSY,
                    workExpiresAtEpochMs = now + SIMPLE_V1_BUSY_LEASE_MILLIS
                )
            )
            return
        }

        // Operational demand from the coordinator wins; field tests reserve a ticket only when it
        // returns null.
        val hasWaitingWork = simpleV1FieldTests.hasWaitingWork()
        val decision = simpleV1Coordinator.selectRadioDemand(hasWaitingWork)
        if (decision == null) {
            // operationalWorkReady = false lets the queue reserve field-test work, because no
            // operational demand exists.
            val fieldDemand = simpleV1FieldTests.reserveIfOperationalIdle(operationalWorkReady = false, nowEpochMillis = now)
            if (fieldDemand != null) {
                val previous = simpleV1Advertisement
                // An unexpired REQUEST for the same peer, ticket and layer is left as is, so
                // repeated passes do not consume generations or refresh the service.
                if (previous.mode == SimpleV1AdvertisementMode.REQUEST &&
                    previous.peerNodeId == fieldDemand.targetPeerNodeId &&
                    previous.ticketId == fieldDemand.ticket &&
                    previous.layer == SimpleV1AdvertisedLayer.DIRECT &&
                    !previous.isWorkExpiredAt(now)
                ) return
                setSimpleV1Advertisement(
                    presenceAdvertisement(
                        generation = nextSimpleV1AdvertisementGeneration(),
                        mode = SimpleV1AdvertisementMode.REQUEST,
                        peerNodeId = fieldDemand.targetPeerNodeId,
                        ticketId = fieldDemand.ticket,
                        layer = SimpleV1AdvertisedLayer.DIRECT,
                        overdue = false,
                        waitBucket = 0,
                        pairKey = SimpleV1AdvertisementCodec.stablePairKey(
                            leftNodeId = identity.nodeId.value,
                            rightNodeId = fieldDemand.targetPeerNodeId
                        ),
                        workRevision = fieldDemand.routeRevision,
                        workExpiresAtEpochMs = fieldDemand.expiresAtEpochMillis
                    )
                )
                return
            }
            setSimpleV1Advertisement(presenceAdvertisement(nextSimpleV1AdvertisementGeneration()))
            return
        }

        // The queue is told that operational work is ready; its return value is not used here.
        simpleV1FieldTests.reserveIfOperationalIdle(operationalWorkReady = true, nowEpochMillis = now)
        val previous = simpleV1Advertisement
        val selectedLayer = decision.layer.toAdvertisedLayer()
        // The matching check for operational work also compares the work revision. A field-test
        // REQUEST never counts as a match, so operational demand always replaces it.
        if (previous.mode == SimpleV1AdvertisementMode.REQUEST &&
            !isSimpleV1FieldTestTicket(previous.ticketId) &&
            previous.peerNodeId == decision.peerNodeId.value &&
            previous.layer == selectedLayer &&
            previous.workRevision == decision.workRevision &&
            !previous.isWorkExpiredAt(now)
        ) return
        // Each new operational REQUEST gets a fresh random ticket and a 12 s work lease from now.
        setSimpleV1Advertisement(
            presenceAdvertisement(
                generation = nextSimpleV1AdvertisementGeneration(),
                mode = SimpleV1AdvertisementMode.REQUEST,
                peerNodeId = decision.peerNodeId.value,
                ticketId = "t-${UUID.randomUUID()}",
                layer = selectedLayer,
                overdue = decision.overdue,
                waitBucket = decision.waitBucket,
                pairKey = SimpleV1AdvertisementCodec.stablePairKey(
                    leftNodeId = identity.nodeId.value,
                    rightNodeId = decision.peerNodeId.value
                ),
                workRevision = decision.workRevision,
                workExpiresAtEpochMs = now + SIMPLE_V1_WORK_LEASE_MILLIS
            )
        )
    }

    // Every change of the current advertisement goes through here, so the TXT refresh is always
    // scheduled.
    private fun setSimpleV1Advertisement(advertisement: SimpleV1Advertisement) {
        simpleV1Advertisement = advertisement
        scheduleAdvertisementRefresh()
    }

    // check() throws IllegalStateException instead of wrapping past Long.MAX_VALUE, which would
    // defeat the rising-generation check in acceptSimpleV1Advertisement.
    private fun nextSimpleV1AdvertisementGeneration(): Long {
        check(simpleV1AdvertisementGeneration < Long.MAX_VALUE) {
            "Simple V1 advertisement generation exhausted"
        }
        simpleV1AdvertisementGeneration += 1
        return simpleV1AdvertisementGeneration
    }

    // Accepts a remote advertisement unless its work lease has expired, its boot is marked
    // obsolete, or its generation is below the highest seen for that node and boot. Example: with
    // boot b1 at generation 5 stored, generation 4 of b1 is refused and 5 is accepted again. Once
    // boot b2 of the same node arrives, b1 is refused for the next 120 s.
    private fun acceptSimpleV1Advertisement(advertisement: SimpleV1Advertisement): Boolean = synchronized(lock) {
        val now = System.currentTimeMillis()
        // Obsolete boots are purged first, so a boot refused earlier is accepted again once its
        // 120 s entry runs out.
        obsoleteSimpleV1Boots.entries.removeAll { (_, expiresAtMillis) -> expiresAtMillis <= now }
        if (advertisement.isWorkExpiredAt(now) ||
            advertisement.bootId in obsoleteSimpleV1Boots
        ) return false
        val previousBoot = remoteSimpleV1Advertisements[advertisement.nodeId]
        // A different boot id for a known node marks the old boot obsolete, so its late TXT
        // records are refused.
        if (previousBoot != null && previousBoot.bootId != advertisement.bootId) {
            obsoleteSimpleV1Boots[previousBoot.bootId] = now + SIMPLE_V1_STALE_BOOT_TTL_MILLIS
        }
        val key = "${advertisement.nodeId}|${advertisement.bootId}"
        val highest = highestSimpleV1GenerationByBoot[key] ?: 0L
        if (advertisement.generation < highest) return false
        highestSimpleV1GenerationByBoot[key] = advertisement.generation
        remoteSimpleV1Advertisements[advertisement.nodeId] = advertisement
        true
    }

    // Handles both sides of pairing. As requester, a GRANT that exactly matches the local REQUEST
    // creates the pair and connects. As target, a REQUEST addressed to this node is granted only
    // when it ranks first among all live requests aimed here, including this node's own REQUEST.
    // Incoming field-test requests pass an extra admission step on the scope before reaching the
    // target path.
    private fun evaluateSimpleV1Pairing(
        remote: SimpleV1Advertisement,
        srcDevice: WifiP2pDevice,
        fieldAdmissionConfirmed: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val local = simpleV1Advertisement
        // A repeated TXT record for a pair already under way is ignored.
        if (activeSimpleV1Pair?.let { it.request.ticketId == remote.ticketId && !it.completed } == true) return
        if (local.mode == SimpleV1AdvertisementMode.REQUEST &&
            remote.mode == SimpleV1AdvertisementMode.GRANT &&
            SimpleV1AdvertisementCodec.qAndGExactlyMatch(local, remote) &&
            !local.isWorkExpiredAt(now) &&
            !remote.isWorkExpiredAt(now) &&
            (!isSimpleV1FieldTestTicket(local.ticketId) ||
                simpleV1FieldTests.owns(requireNotNull(local.ticketId)))
        ) {
            val pair = ActiveSimpleV1Pair(local, remote, srcDevice.deviceAddress, true, now)
            activeSimpleV1Pair = pair
            connectAsSimpleV1Requester(srcDevice, pair)
            return
        }
        val fieldTest = remote.mode == SimpleV1AdvertisementMode.REQUEST &&
            isSimpleV1FieldTestTicket(remote.ticketId)
        // Incoming field-test requests are dropped while receiver mode is off, when they are not
        // on the DIRECT layer, or while this node has field-test work of its own waiting.
        if (fieldTest &&
            (!fieldTestReceiverEnabled ||
                remote.layer != SimpleV1AdvertisedLayer.DIRECT ||
                simpleV1FieldTests.hasWaitingWork())
        ) return
        if (fieldTest && !fieldAdmissionConfirmed) {
            // The admission check needs the suspending selectRadioDemand, so it runs on the scope.
            // It re-enters with fieldAdmissionConfirmed = true only when no operational demand
            // exists; otherwise the local work is reserved and advertised instead of granting.
            scope?.launch {
                if (simpleV1Coordinator.selectRadioDemand(true) == null) {
                    evaluateSimpleV1Pairing(remote, srcDevice, fieldAdmissionConfirmed = true)
                } else {
                    simpleV1FieldTests.reserveIfOperationalIdle(true, System.currentTimeMillis())
                    refreshSimpleV1AdvertisementDecision()
                }
            }
            return
        }

        // Target-side preconditions: a live REQUEST naming this node, no session running and no
        // group formed.
        if (remote.mode != SimpleV1AdvertisementMode.REQUEST ||
            remote.peerNodeId != identity.nodeId.value ||
            remote.isWorkExpiredAt(now) ||
            simpleV1SessionRunning ||
            lastGroupInfo?.groupFormed == true
        ) return
        // Contenders are the live REQUESTs aimed here plus this node's own live REQUEST. If the
        // own request ranks first, no grant is made; for example, a local URGENT request beats a
        // remote DIRECT one.
        val contenders = synchronized(lock) {
            remoteSimpleV1Advertisements.values.filter {
                it.mode == SimpleV1AdvertisementMode.REQUEST &&
                    it.peerNodeId == identity.nodeId.value &&
                    !it.isWorkExpiredAt(now)
            }
        }.toMutableList().apply {
            if (local.mode == SimpleV1AdvertisementMode.REQUEST && !local.isWorkExpiredAt(now)) add(local)
        }
        val selected = contenders.minWithOrNull(simpleV1ProposalOrder) ?: return
        // Only the top-ranked request gets a grant; a lower-ranked request gets nothing from this
        // call.
        if (selected != remote) return
        // The GRANT echoes the request's ticket, layer, pair key, revision and expiry, so the
        // requester's exact-match check can succeed.
        val grant = presenceAdvertisement(
            generation = nextSimpleV1AdvertisementGeneration(),
            mode = SimpleV1AdvertisementMode.GRANT,
            peerNodeId = remote.nodeId,
            ticketId = remote.ticketId,
            layer = remote.layer,
            overdue = remote.overdue,
            waitBucket = remote.waitBucket,
            pairKey = remote.pairKey,
            workRevision = remote.workRevision,
            workExpiresAtEpochMs = remote.workExpiresAtEpochMs,
        )
        // requesterLocal = false: this node is meant to end up group owner while the requester
        // connects.
        activeSimpleV1Pair = ActiveSimpleV1Pair(remote, grant, srcDevice.deviceAddress, false, now)
        setSimpleV1Advertisement(grant)
        PrototypeMeshState.updateStatus(
            "Granted bounded sync to ${remote.nodeId.takeLast(8)}; waiting as group owner",
        )
    }

    // Connects with group-owner intent 0, so the framework prefers the granting peer as owner;
    // handleConnectionChanged drops the pair if roles come out the other way.
    // connectingDeviceAddress is set before connect(), so a second request is refused in the
    // meantime.
    private fun connectAsSimpleV1Requester(device: WifiP2pDevice, pair: ActiveSimpleV1Pair) {
        if (!hasWifiDirectPermission()) return
        if (lastGroupInfo?.groupFormed == true || connectingDeviceAddress != null) return
        val wifiManager = manager ?: return
        val wifiChannel = channel ?: return
        connectingDeviceAddress = device.deviceAddress
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
            groupOwnerIntent = SIMPLE_V1_REQUESTER_GROUP_OWNER_INTENT
        }
        wifiManager.connect(
            wifiChannel,
            config,
            SimpleV1RequesterListener(pair, this),
        )
    }

    // Prefers the known peer's non-blank label, otherwise the last 8 characters of the node id.
    internal fun displayLabelForNode(nodeId: NodeId): String = synchronized(lock) {
        knownPeers[nodeId.value]?.label
    }?.takeIf { it.isNotBlank() } ?: nodeId.value.takeLast(8)

    // Removes the previously added service and adds one built from the current advertisement. If
    // adding fails, the exception reaches scheduleAdvertisementRefresh, which logs it.
    private suspend fun refreshLocalServiceAdvertisement() {
        if (!hasWifiDirectPermission()) {
            logDiagnostic("advertisement refresh skipped: missing Wi-Fi Direct permission")
            return
        }
        val p2pManager = manager ?: return
        val p2pChannel = channel ?: return
        val replacement = localServiceInfo()
        withContext(Dispatchers.Main.immediate) {
            advertisedLocalService?.let { current ->
                // Best effort: a failed removal does not stop the refreshed service from being added.
                runCatching {
                    awaitWifiAction("remove stale local C2R service") { listener ->
                        p2pManager.removeLocalService(p2pChannel, current, listener)
                    }
                }
            }
            awaitWifiAction("add refreshed local C2R service") { listener ->
                p2pManager.addLocalService(p2pChannel, replacement, listener)
            }
            advertisedLocalService = replacement
        }
        logDiagnostic(
            "advertisement refreshed: mode=${simpleV1Advertisement.mode.wireValue}, " +
                    "peer=${simpleV1Advertisement.peerNodeId?.takeLast(8) ?: "none"}, " +
                    "gen=${simpleV1Advertisement.generation}"
        )
    }

    private fun registerDnsSdListeners(p2pManager: WifiP2pManager, p2pChannel: WifiP2pManager.Channel) {
        // The first listener reports a service instance and registers only the device. The second
        // parses the TXT record and drives advertisement acceptance, exit-route observation and
        // pairing.
        p2pManager.setDnsSdResponseListeners(
            p2pChannel,
            { _, registrationType, srcDevice ->
                if (registrationType!!.contains(SERVICE_REG_TYPE)) {
                    // Matched by registration type only, so the entry is keyed by device address
                    // until a TXT record supplies the node id.
                    upsertPeer(srcDevice!!, null, srcDevice.deviceName, "wifi_direct_found", false)
                    publishEvent(MeshRuntimeEventKind.PEER_PROVISIONAL, "Wi-Fi Direct service device found")
                    logDiagnostic("wifi-direct service device found")
                }
            },
            { _, txtRecordMap, srcDevice ->
                runCatching { SimpleV1AdvertisementCodec.decode(txtRecordMap!!) }.onSuccess { advertisement ->
                    // Our own advertisement is ignored.
                    val nodeId = advertisement.nodeId.takeUnless { it == identity.nodeId.value }
                        ?: return@onSuccess
                    // Stale, out-of-order and obsolete-boot advertisements stop here, before any
                    // peer or route state changes.
                    if (!acceptSimpleV1Advertisement(advertisement)) {
                        return@onSuccess
                    }
                    // The label comes from the stored peer entry, falling back to the id's last 8
                    // characters.
                    val existingLabel = synchronized(lock) { knownPeers[nodeId]?.label }
                    val label = existingLabel?.takeUnless { it.isBlank() } ?: nodeId.takeLast(8)
                    // A REQUEST or GRANT carries no route, so it leaves the peer's role and
                    // gradient as they were.
                    val roleCode = advertisement.role.toLegacyRoleCode(advertisement.gradient)
                        .takeIf { advertisement.gradient != null }
                    // Only a W gradient has a hop count; gradient B or none leaves it null.
                    val gradient = (advertisement.gradient as? SimpleV1AdvertisedGradient.W)?.hopCount
                    // The work revision is passed as the advertised data version; without one, an
                    // empty string is stored.
                    upsertPeer(
                        srcDevice!!,
                        nodeId,
                        label,
                        "alvora_service_seen",
                        false,
                        roleCode,
                        gradient,
                        advertisement.workRevision?.toString() ?: ""
                    )
                    // Only IDLE and BUSY advertisements carry a gradient, so REQUEST and GRANT
                    // records never update exit routes.
                    if (advertisement.gradient != null) observeExitAdvertisement(advertisement)
                    publishEvent(MeshRuntimeEventKind.C2R_SERVICE_DISCOVERED, "C2R service discovered")
                    logDiagnostic(
                        "c2r service discovered: ${nodeId.takeLast(8)}, rank=${gradient?.let { "W$it" } ?: "B"}"
                    )
                    // Pairing is evaluated after the peer entry exists, so labels and socket
                    // binding can find it.
                    evaluateSimpleV1Pairing(advertisement, srcDevice)
                }
            }
        )
    }

    // A W gradient with an unexpired route becomes an ExitLabel and is recorded as a direct
    // neighbor. A record with an unknown link class or a missing exit field is ignored without any
    // change. Any other advertisement, such as gradient B or an expired route, removes that node
    // as a direct neighbor.
    private fun observeExitAdvertisement(advertisement: SimpleV1Advertisement) {
        val now = EpochMillis(System.currentTimeMillis())
        val gradient = advertisement.gradient as? SimpleV1AdvertisedGradient.W
        if (gradient != null && !advertisement.isRouteExpiredAt(now.value)) {
            // The advertised link class must equal some WorstLinkClass orderedValue; an unknown
            // value drops the observation.
            val linkClass = WorstLinkClass.entries.firstOrNull {
                it.orderedValue == advertisement.worstLinkClass
            } ?: return
            // requireNotNull inside runCatching turns a missing exit field into null, which ends
            // the method.
            val label = runCatching {
                ExitLabel(
                    NodeId(advertisement.nodeId),
                    NodeId(requireNotNull(advertisement.exitNodeId)),
                    GatewayEpoch(requireNotNull(advertisement.exitEpoch)),
                    gradient.hopCount,
                    advertisement.parentNodeId?.let { NodeId(it) },
                    linkClass,
                    requireNotNull(advertisement.routeSequence),
                    EpochMillis(requireNotNull(advertisement.routeExpiresAtEpochMs)),
                )
            }.getOrNull() ?: return
            // The neighbor observation lives at most 45 s past now, or until the label expires if sooner.
            exitRoutes.observeNeighborExitLabel(
                SimpleV1DirectNeighborObservation(
                    label,
                    WorstLinkClass.UNKNOWN,
                    EpochMillis(minOf(label.expiresAt.value, DIRECT_ROUTE_OBSERVATION_MILLIS + now.value)),
                ),
                now,
            )
            publishExitRouteProjection(now)
            // A new neighbor route can change pending routes and radio demand, so reconciliation
            // and the advertisement decision both run afterwards on the scope.
            scope?.launch {
                simpleV1Coordinator.reconcilePendingRoutes()
                refreshSimpleV1AdvertisementDecision()
            }
            return
        }
        exitRoutes.removeDirectNeighbor(NodeId(advertisement.nodeId), now)
        publishExitRouteProjection(now)
    }

    // Derives the local route snapshot from the exit-route controller, not from metadata. A local
    // label with w == 0 means gateway, and serverHelloOk is reported as exactly that. For example,
    // w == 2 without a rescue code gives "normal_w2", and no label gives "normal_b".
    private fun publishExitRouteProjection(now: EpochMillis) {
        val snapshot = exitRoutes.snapshot(now)
        val local = snapshot.localLabel
        val rescueCode = localMetadata.rescueCodeAccepted
        val modeClass = when {
            local != null && local.w == 0 && rescueCode -> "rescue_gateway"
            local != null && local.w == 0 -> "gateway"
            rescueCode -> "rescue"
            local != null -> "normal_w${local.w}"
            else -> "normal_b"
        }
        PrototypeMeshState.updateLocalRoute(
            PrototypeNodeRouteSnapshot(
                roleCode = modeClass,
                gradient = local?.w,
                routeToGateway = snapshot.selectedParent?.parentNodeId?.value?.let(::listOf).orEmpty(),
                serverHelloOk = local?.w == 0,
                rescueCodeAccepted = rescueCode
            )
        )
    }

    // Registers for radio state, peer list and connection changes; onReceive runs on the main
    // thread.
    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        // A missing extra reads as -1, which counts as disabled.
                        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        val enabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        PrototypeMeshState.updateWifiDirectAvailability(enabled)
                        if (enabled) {
                            logDiagnostic("wifi-direct radio enabled")
                            // Discovery restarts only once start() has created the service
                            // request.
                            if (serviceRequest != null) scope?.launch { RadioEnabledDiscoveryRefresh(this@WifiDirectPrototypeAdapter).run() }
                        } else {
                            // Radio off resets every connection, election and cooldown field and
                            // closes all peer sockets.
                            lastGroupInfo = null
                            connectingToGroupOwner = false
                            connectingDeviceAddress = null
                            activeGoElection = null
                            connectCooldownUntilEpochMillis = 0
                            closePeerSockets("wifi_direct_disabled")
                            PrototypeMeshState.updateGroup(false, null)
                            PrototypeMeshState.updateStatus("Wi-Fi Direct is disabled", "Android Wi-Fi Direct radio disabled")
                            logDiagnostic("wifi-direct radio disabled; peer sockets closed")
                        }
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> requestPeers()
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> handleConnectionChanged(intent)
                }
            }
        }
        // RECEIVER_NOT_EXPORTED exists from API 33; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestPeers() {
        val m = manager ?: return
        val ch = channel ?: return
        if (!hasWifiDirectPermission()) {
            PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
            return
        }
        requestPeersWithPermission(m, ch)
    }

    @SuppressLint("MissingPermission")
    private fun requestPeersWithPermission(m: WifiP2pManager, ch: WifiP2pManager.Channel) {
        // Only devices whose address matches a known peer, ignoring case, are refreshed, so
        // unrelated Wi-Fi Direct devices never enter knownPeers here. The list is pruned and
        // republished even when nothing matched.
        m.requestPeers(ch) { peers ->
            var matched = 0
            peers.deviceList.forEach { device ->
                val knownC2rDevice = synchronized(lock) {
                    knownPeers.values.any { it.deviceAddress.equals(device.deviceAddress, ignoreCase = true) }
                }
                if (knownC2rDevice) {
                    matched += 1
                    upsertPeer(device, null, device.deviceName, "wifi_direct_found", false)
                }
            }
            pruneAndPublishKnownPeers()
            if (matched > 0) logDiagnostic("wifi-direct requestPeers returned $matched device(s)")
        }
    }

    // A disconnect during an active election or pair is treated as part of negotiation and
    // ignored. Any other disconnect resets group and connection state, closes sockets and forces
    // discovery. Otherwise connection info is requested, and the group role is checked against the
    // pending pair.
    @SuppressLint("MissingPermission")
    private fun handleConnectionChanged(intent: Intent) {
        // API 33 adds the typed getParcelableExtra; older versions use the deprecated untyped one.
        val networkInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO, NetworkInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
        }
        // A null NetworkInfo falls through to requestConnectionInfo.
        if (networkInfo != null && !networkInfo.isConnected) {
            val now = System.currentTimeMillis()
            val electionActive = activeGoElection?.isActive(now) == true
            val simpleV1Active = activeSimpleV1Pair?.isActive(now) == true
            if (electionActive || simpleV1Active) {
                PrototypeMeshState.updateStatus("Negotiating Wi-Fi Direct group roles")
                return
            }
            lastGroupInfo = null
            connectingToGroupOwner = false
            connectingDeviceAddress = null
            activeGoElection = null
            activeSimpleV1Pair = null
            closePeerSockets("wifi_direct_group_disconnected")
            PrototypeMeshState.updateGroup(false, null)
            PrototypeMeshState.updateStatus("Wi-Fi Direct group disconnected")
            scope?.launch { refreshServiceDiscovery("group_disconnected", force = true) }
            logDiagnostic("wifi-direct group disconnected; sockets closed and discovery requested")
            return
        }

        val m = manager ?: return
        val ch = channel ?: return
        // lastGroupInfo is replaced on every report, whether or not a group formed.
        m.requestConnectionInfo(ch) { info ->
            lastGroupInfo = info
            PrototypeMeshState.updateGroup(info.groupFormed, if (info.groupFormed) info.isGroupOwner else null)
            // No group yet: an active election keeps the negotiation status, otherwise discovery
            // restarts.
            if (!info.groupFormed) {
                val electionActive = activeGoElection?.isActive(System.currentTimeMillis()) == true
                if (electionActive) {
                    PrototypeMeshState.updateStatus("Negotiating Wi-Fi Direct group roles")
                } else {
                    PrototypeMeshState.updateStatus("Discovering C2R Wi-Fi Direct peers")
                    scope?.launch { NoGroupDiscoveryRefresh(this@WifiDirectPrototypeAdapter)() }
                }
                return@requestConnectionInfo
            }

            // A formed group ends the election and clears connect state and cooldown.
            val election = activeGoElection
            activeGoElection = null
            connectingDeviceAddress = null
            connectCooldownUntilEpochMillis = 0

            val simpleV1Pair = activeSimpleV1Pair
            if (simpleV1Pair != null) {
                // The requester must end up client and the target group owner. For example, a
                // local requester that became owner is a mismatch: the pair is dropped and
                // IdleGroupReleaseAndRefresh runs.
                val roleMatches = when {
                    simpleV1Pair.requesterLocal && info.isGroupOwner -> false
                    !simpleV1Pair.requesterLocal && !info.isGroupOwner -> false
                    else -> true
                }
                if (!roleMatches) {
                    PrototypeMeshState.updateStatus("Wi-Fi Direct role mismatch; retrying bounded sync", "target must be group owner")
                    activeSimpleV1Pair = null
                    scope?.launch { IdleGroupReleaseAndRefresh(this@WifiDirectPrototypeAdapter)() }
                    return@requestConnectionInfo
                }
            }
            PrototypeMeshState.updateStatus(
                if (info.isGroupOwner) "Wi-Fi Direct group owner; waiting for peer socket"
                else "Wi-Fi Direct group joined; connecting to owner"
            )
            // A local requester that joined as client drives the connection to the group owner.
            if (!info.isGroupOwner && simpleV1Pair?.requesterLocal == true) {
                scope?.launch { GroupOwnerConnectStep(this@WifiDirectPrototypeAdapter, info)() }
            }
            logDiagnostic(
                buildString {
                    append(if (info.isGroupOwner) "wifi-direct group formed as owner" else "wifi-direct group formed as client")
                    if (election != null) append("; elected=${election.localRole.name.lowercase()}")
                }
            )
        }
    }

    // Chooses group roles for a peer that needs sync. It skips when a group exists, a cooldown
    // runs, versions are current or an election is active. An elected client only waits; an
    // elected owner connects with intent 15.
    @SuppressLint("MissingPermission")
    private fun negotiateGroupRole(
        srcDevice: WifiP2pDevice,
        remote: WifiDirectElectionCandidate,
        remoteDataVersion: String
    ) {
        val now = System.currentTimeMillis()
        if (lastGroupInfo?.groupFormed == true) return
        if (now < connectCooldownUntilEpochMillis) return
        if (!shouldSyncWithPeer(remote.nodeId, remoteDataVersion)) return
        if (activeGoElection?.isActive(now) == true) return
        val local = WifiDirectElectionCandidate(
            nodeId = identity.nodeId.value,
            roleCode = localMetadata.roleCode,
            gradient = localMetadata.gradient,
            electionKey = WifiDirectGoElectionPolicy.advertisedElectionKey(identity.nodeId.value)
        )
        // decide() compares the two candidates; its reason string goes only to the log.
        val decision = WifiDirectGoElectionPolicy.decide(local, remote)
        val election = ActiveGoElection(
            remoteNodeId = remote.nodeId,
            deviceAddress = srcDevice.deviceAddress,
            localRole = decision.localRole,
            remoteDataVersion = remoteDataVersion,
            startedAtEpochMillis = now
        )
        activeGoElection = election
        logDiagnostic("go election ${remote.nodeId.takeLast(8)}: local=${decision.localRole.name.lowercase()}, ${decision.reason}")
        if (decision.localRole == WifiDirectNegotiatedRole.CLIENT) {
            PrototypeMeshState.updateStatus("Elected Wi-Fi Direct client; waiting for ${remote.nodeId.takeLast(8)}")
            return
        } else {
            connectAsElectedGroupOwner(srcDevice, election)
        }
    }

    // Compares the current and advertised versions with the ledger entry; with no entry, both
    // last-synced versions are null.
    private fun shouldSyncWithPeer(remoteNodeId: String, remoteDataVersion: String): Boolean {
        val normalizedRemote = cleanDataVersion(remoteDataVersion)
        return synchronized(lock) {
            val ledger = peerSyncLedger[remoteNodeId]
            WifiDirectSyncDemandPolicy.needsSync(
                currentLocalDataVersion = currentDataVersion(),
                advertisedRemoteDataVersion = normalizedRemote,
                lastSyncedLocalDataVersion = ledger?.lastLocalDataVersion,
                lastSyncedRemoteDataVersion = ledger?.lastRemoteDataVersion
            )
        }
    }

    // Records both versions as synced. Once the ledger holds more than 128 peers, the earliest
    // inserted entry is dropped. Re-putting an existing key keeps its old LinkedHashMap position,
    // so eviction follows first insertion.
    private fun markPeerSyncComplete(remoteNodeId: String, remoteDataVersion: String) {
        synchronized(lock) {
            peerSyncLedger[remoteNodeId] = PeerSyncLedger(
                lastRemoteDataVersion = cleanDataVersion(remoteDataVersion),
                lastLocalDataVersion = currentDataVersion()
            )
            while (peerSyncLedger.size > MAX_SYNC_LEDGER_PEERS) {
                peerSyncLedger.keys.firstOrNull()?.let(peerSyncLedger::remove)
            }
        }
        logDiagnostic("sync versions current with ${remoteNodeId.takeLast(8)}: local=${currentDataVersion()}, remote=${cleanDataVersion(remoteDataVersion)}")
    }

    // Keeps the remote version already in the ledger. With none, it takes the peer's advertised
    // version, where an empty string cleans to "0".
    private fun markLocalVersionShared(remoteNodeId: String) {
        synchronized(lock) {
            val previous = peerSyncLedger[remoteNodeId]
            val knownRemoteVersion = knownPeers[remoteNodeId]?.advertisedDataVersion.orEmpty()
            peerSyncLedger[remoteNodeId] = PeerSyncLedger(
                lastRemoteDataVersion = previous?.lastRemoteDataVersion ?: cleanDataVersion(knownRemoteVersion),
                lastLocalDataVersion = currentDataVersion()
            )
        }
    }

    // Asks the framework to form a group with this node as owner, using the highest intent, 15. A
    // failed request clears the election and sets a cooldown of 20 s for BUSY or 12 s otherwise.
    private fun connectAsElectedGroupOwner(device: WifiP2pDevice, election: ActiveGoElection) {
        if (!hasWifiDirectPermission()) {
            activeGoElection = null
            PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
            return
        }
        val p2pManager = manager ?: return
        val p2pChannel = channel ?: return
        connectingDeviceAddress = device.deviceAddress
        val config =
            WifiP2pConfig().apply {
                deviceAddress = device.deviceAddress
                wps.setup = WpsInfo.PBC
                groupOwnerIntent = GROUP_OWNER_INTENT
            }
        p2pManager.connect(
            p2pChannel,
            config,
            object : ActionListener {
                override fun onSuccess() {
                    PrototypeMeshState.updateStatus("Elected group owner; Wi-Fi Direct connection requested")
                    logDiagnostic("wifi-direct owner connect requested: ${election.remoteNodeId.takeLast(8)}")
                }

                override fun onFailure(reason: Int) {
                    connectingDeviceAddress = null
                    activeGoElection = null
                    connectCooldownUntilEpochMillis = System.currentTimeMillis() + connectFailureCooldownMillis(reason)
                    PrototypeMeshState.updateStatus(
                        "Wi-Fi Direct connect request failed",
                        "connect failed: ${wifiP2pReasonName(reason)}",
                    )
                    logDiagnostic("wifi-direct connect failed: ${wifiP2pReasonName(reason)}")
                }
            },
        )
    }

    // Handles two independent expiries. A pair past its 45 s window with no session running is
    // dropped, a 12 s cooldown is set, RecoverExpiredGoElectionSimpleCancel runs on the main
    // thread and the advertisement is re-decided. An election past 45 s is cleared the same way,
    // with its own main-thread helper and a status report.
    private suspend fun recoverExpiredGoElection() {
        val simplePair = activeSimpleV1Pair
        val simpleNow = System.currentTimeMillis()
        if (simplePair != null && !simplePair.isActive(simpleNow) && !simpleV1SessionRunning) {
            activeSimpleV1Pair = null
            connectingDeviceAddress = null
            connectCooldownUntilEpochMillis = simpleNow + CONNECT_RETRY_COOLDOWN_MILLIS
            manager?.let { p2pManager ->
                channel?.let { p2pChannel ->
                    withContext(Dispatchers.Main.immediate) {
                        RecoverExpiredGoElectionSimpleCancel(p2pManager, p2pChannel).run()
                    }
                }
            }
            refreshSimpleV1AdvertisementDecision()
        }
        val election = activeGoElection ?: return
        val now = System.currentTimeMillis()
        if (election.isActive(now)) {
            return
        }
        activeGoElection = null
        connectingDeviceAddress = null
        connectCooldownUntilEpochMillis = now + CONNECT_RETRY_COOLDOWN_MILLIS
        manager?.let { p2pManager ->
            channel?.let { p2pChannel ->
                withContext(Dispatchers.Main.immediate) {
                    RecoverExpiredGoElectionP2pCancel(p2pManager, p2pChannel).run()
                }
            }
        }
        PrototypeMeshState.updateStatus(
            "Wi-Fi Direct negotiation timed out; cooling down",
            "group negotiation timeout",
        )
        logDiagnostic("go election timed out: ${election.remoteNodeId.takeLast(8)}; cooldown=12s")
    }

    // Only a client of a formed group connects; an owner waits in acceptLoop.
    private suspend fun maybeConnectToGroupOwner() {
        val info = lastGroupInfo ?: return
        if (!info.groupFormed || info.isGroupOwner) {
            return
        }
        connectToGroupOwner(info)
    }

    // The connectingToGroupOwner flag, claimed under lock, lets only one connect attempt run;
    // other callers return at once. Any failure becomes a status and log line, and the flag is
    // released in finally.
    internal suspend fun connectToGroupOwner(info: WifiP2pInfo) {
        val claimed = synchronized(lock) {
            if (connectingToGroupOwner) {
                false
            } else {
                connectingToGroupOwner = true
                true
            }
        }
        if (!claimed) {
            return
        }
        try {
            withContext(Dispatchers.IO) {
                GroupOwnerConnectTask(info, this@WifiDirectPrototypeAdapter)()
            }
            PrototypeMeshState.updateStatus("C2R prototype socket connected")
            publishEvent(MeshRuntimeEventKind.SESSION_AUTHENTICATED, "prototype socket connected")
            logDiagnostic("prototype socket connected to group owner")
        } catch (failure: Throwable) {
            PrototypeMeshState.updateStatus("Waiting for C2R peer socket", failure.message?.take(160) ?: "socket connect failed")
            logDiagnostic("prototype socket connect failed: ${failure.message?.take(160)}")
        } finally {
            synchronized(lock) {
                connectingToGroupOwner = false
            }
        }
    }

    // Accepts peer sockets until the scope is cancelled or accept() fails.
    private suspend fun acceptLoop() {
        // Exits when the server socket is missing, when accept() throws (as it does after stop()
        // closes the server), or when the scope is no longer active.
        val server = serverSocket ?: return
        while (scope?.isActive == true) {
            val socket =
                runCatching { server.accept() }
                    .getOrElse {
                        return
                    }
            registerSocket(socket)
            PrototypeMeshState.updateStatus("C2R peer socket accepted")
            publishEvent(MeshRuntimeEventKind.SESSION_AUTHENTICATED, "prototype socket accepted")
            logDiagnostic("prototype socket accepted")
        }
    }

    /**
     * Registers a connected socket and runs the Simple V1 session of the active pair on it.
     */
    internal fun registerSocket(socket: Socket) {
        // tcpNoDelay sends small frames without coalescing delay, and soTimeout makes any read
        // that waits longer than 8 s fail.
        socket.tcpNoDelay = true
        socket.soTimeout = SYNC_SESSION_IDLE_TIMEOUT_MILLIS
        synchronized(lock) {
            sockets += socket
            PrototypeMeshState.updateConnectedSocketCount(sockets.size)
        }
        // Each socket gets its own coroutine. It binds the peer from the active pair, gates field
        // tests, prepares transfers, re-checks routes and advertises BUSY. It then runs the
        // session, delivers inbound records, publishes an event, closes the socket and re-decides
        // the advertisement.
        scope?.launch {
            val activePair = activeSimpleV1Pair
            // A socket that arrives with no live pair is closed at once.
            if (activePair == null || !activePair.isActive(System.currentTimeMillis())) {
                closeSocket(socket)
                return@launch
            }
            // The peer's identity comes from the other side's advertisement in the pair, not from
            // the socket.
            val remotePeerAdvertisement = if (activePair.requesterLocal) activePair.grant else activePair.request
            val remotePeerNodeId = runCatching { NodeId(remotePeerAdvertisement.nodeId) }.getOrElse {
                closeSocket(socket)
                return@launch
            }
            rememberSocketPeer(socket, remotePeerNodeId.value)
            upsertPeerFromSocket(
                remotePeerNodeId.value,
                displayLabelForNode(remotePeerNodeId),
                true,
                null,
            )
            val fieldTestPair = isSimpleV1FieldTestTicket(activePair.request.ticketId)
            // Only the local requester claims the field-test reservation; the target side carries
            // none.
            val fieldTestReservation = if (fieldTestPair && activePair.requesterLocal) {
                simpleV1FieldTests.claim(
                    ticket = requireNotNull(activePair.request.ticketId),
                    peerNodeId = remotePeerNodeId.value,
                )
            } else {
                null
            }
            // The socket is closed for a field-test requester without a claimed reservation, or
            // for a field-test target with receiver mode off.
            if ((fieldTestPair && activePair.requesterLocal && fieldTestReservation == null) ||
                (fieldTestPair && !activePair.requesterLocal && !fieldTestReceiverEnabled)
            ) {
                closeSocket(socket)
                return@launch
            }
            // Field-test sessions carry no record transfers. Operational sessions prepare
            // transfers for the requested layer, and a failure to prepare closes the socket.
            val prepared = if (fieldTestPair) {
                emptyList()
            } else {
                val selectedLayer: MessageLayer = requireNotNull(activePair.request.layer).toRoutingLayer()
                runCatching {
                    simpleV1Coordinator.prepareTransfers(
                        peerNodeId = remotePeerNodeId,
                        selectedLayer = selectedLayer,
                    )
                }.getOrElse {
                    closeSocket(socket)
                    return@launch
                }
            }
            // Probes are prepared only from a claimed reservation; otherwise the list is empty.
            val preparedFieldTestProbes = fieldTestReservation?.prepareProbes(
                localNodeId = identity.nodeId.value,
                peerNodeId = remotePeerNodeId.value,
            ).orEmpty()
            // Routes may change between the grant and the socket, so this gate re-checks every
            // prepared transfer against current routes before any data is sent.
            val preCommitRouteRejection = if (fieldTestPair) {
                null
            } else {
                transferTimeRouteRejection(
                    prepared = prepared,
                    actualPeerNodeId = remotePeerNodeId,
                    now = EpochMillis(System.currentTimeMillis()),
                )
            }
            // A rejection by the gate ends the pair, closes the socket, reconciles pending routes
            // (reporting 0 if that throws) and re-decides the advertisement.
            if (preCommitRouteRejection != null) {
                activePair.completed = true
                activeSimpleV1Pair = null
                closeSocket(socket)
                val revalidated = runCatching {
                    simpleV1Coordinator.reconcilePendingRoutes()
                }.getOrDefault(0)
                publishEvent(
                    MeshRuntimeEventKind.BACKPRESSURE,
                    "Simple V1 route changed before DATA; rebound=$revalidated",
                )
                logDiagnostic(
                    "Simple V1 pre-session route gate rejected " +
                        "${remotePeerNodeId.value.takeLast(8)}: $preCommitRouteRejection",
                )
                refreshSimpleV1AdvertisementDecision()
                return@launch
            }
            // Binds the session to both nodes, both boot ids and the ticket; a request without a
            // work revision uses 0.
            val sessionIdentity = SimpleV1SessionIdentity(
                requesterNodeId = activePair.request.nodeId,
                targetNodeId = activePair.grant.nodeId,
                requesterBootId = activePair.request.bootId,
                targetBootId = activePair.grant.bootId,
                ticket = requireNotNull(activePair.request.ticketId),
                routeRevision = activePair.request.workRevision ?: 0L,
            )
            // Set before the session, so pairing and advertisement logic see a running session and
            // advertise BUSY.
            simpleV1SessionRunning = true
            setSimpleV1Advertisement(
                presenceAdvertisement(
                    generation = nextSimpleV1AdvertisementGeneration(),
                    mode = SimpleV1AdvertisementMode.BUSY,
                    workExpiresAtEpochMs = System.currentTimeMillis() + SIMPLE_V1_BUSY_LEASE_MILLIS,
                ),
            )
            // Local and peer roles come from the advertisements on each side of the pair.
            val result = try {
                SimpleV1SocketSession(
                    socket = socket,
                    coordinator = simpleV1Coordinator,
                    localNodeId = identity.nodeId.value,
                    peerNodeId = remotePeerNodeId.value,
                    sessionIdentity = sessionIdentity,
                    isRequester = activePair.requesterLocal,
                    localRole = if (activePair.requesterLocal) {
                        activePair.request.role.toPeerRole()
                    } else {
                        activePair.grant.role.toPeerRole()
                    },
                    peerRole = if (activePair.requesterLocal) {
                        activePair.grant.role.toPeerRole()
                    } else {
                        activePair.request.role.toPeerRole()
                    },
                    preparedTransfers = prepared,
                    fieldTestOnly = fieldTestPair,
                    preparedFieldProbes = preparedFieldTestProbes,
                    fieldTestEvidenceSink = simpleV1FieldTestEvidence,
                ).run()
            } finally {
                // Runs even when the session throws; the exception then leaves this coroutine, and
                // the SupervisorJob keeps the others alive.
                simpleV1SessionRunning = false
                activePair.completed = true
                activeSimpleV1Pair = null
            }
            // The requester passes the attempted sequences back to the queue for this quantum.
            if (fieldTestPair && activePair.requesterLocal) {
                simpleV1FieldTests.completeQuantum(
                    ticket = requireNotNull(activePair.request.ticketId),
                    attemptedSequences = result.fieldTestAttemptedSequences,
                )
            }
            // Field test sessions skip the UI projection.
            if (!fieldTestPair) {
                simpleV1Coordinator.publishUiProjection(RegisterSocketDisplayLabel(this@WifiDirectPrototypeAdapter))
            }

            // Only records whose final destination is this node and whose type is DIRECT_MESSAGE,
            // COMMAND or BULLETIN reach onInboundTextStored, one call per record.
            result.newlyCommittedInboundRecords
                .asSequence()
                .filter { record ->
                    val endpoint = record.finalDestination as? OperationalEndpoint.Node
                    endpoint?.nodeId == identity.nodeId
                }
                .filter { record ->
                    record.recordType == RecordType.DIRECT_MESSAGE ||
                        record.recordType == RecordType.COMMAND ||
                        record.recordType == RecordType.BULLETIN
                }
                .forEach(onInboundTextStored)
            // One mission projection and callback per session, however many MISSION records
            // arrived.
            if (result.newlyCommittedInboundRecords.any { record ->
                    record.recordType == RecordType.MISSION &&
                        (record.finalDestination as? OperationalEndpoint.Node)?.nodeId == identity.nodeId
                }
            ) {
                simpleV1Coordinator.publishMissionProjection()
                simpleV1Coordinator.activeMissionSnapshot()?.let(onInboundMissionStored)
            }

            // An incomplete session is reported as BACKPRESSURE.
            val eventKind = if (result.completed) {
                MeshRuntimeEventKind.MESSAGE_SENT
            } else {
                MeshRuntimeEventKind.BACKPRESSURE
            }
            publishEvent(
                eventKind,
                if (fieldTestPair) {
                    "Simple V1 Field Test quantum: written=${result.fieldTestWrittenSequences.size}, " +
                        "acked=${result.fieldTestAcknowledgedSequences.size}, " +
                        "received=${result.fieldTestReceivedSequences.size}"
                } else {
                    "Simple V1 session: written=${result.dataWrittenCount}, " +
                        "acked=${result.exactAcknowledgementCount}, " +
                        "received=${result.inboundCommitCount}"
                },
            )
            // The socket is closed after every session, so each pairing carries one session.
            closeSocket(socket)
            refreshSimpleV1AdvertisementDecision()
        }
    }

    // Returns the first rejection reason, or null when every prepared transfer may go to the
    // actual peer. DIRECT, FIELD_TEST and URGENT_CONTROL always pass. NODE_SERVER needs an
    // upstream binding with the same route revision and an accepted upstream validation. PASSIVE
    // needs node endpoints; it passes when the next hop is the current parent, and otherwise needs
    // a breadcrumb with a matching pulse sequence plus an accepted downstream validation.
    private fun transferTimeRouteRejection(
        prepared: List<SimpleV1PreparedTransfer>,
        actualPeerNodeId: NodeId,
        now: EpochMillis,
    ): String? = prepared.firstNotNullOfOrNull { transfer ->
        val work = transfer.work
        when (work.messageLayer) {
            ModelMessageLayer.DIRECT, ModelMessageLayer.FIELD_TEST, ModelMessageLayer.URGENT_CONTROL -> null
            // Example: work prepared at revision 3 while the binding is at 4 yields
            // "node_server_route_revision_changed".
            ModelMessageLayer.NODE_SERVER -> {
                val binding = exitRoutes.upstreamBinding(now)
                    ?: return@firstNotNullOfOrNull "node_server_parent_missing"
                if (work.routeRevision != binding.routeRevision) return@firstNotNullOfOrNull "node_server_route_revision_changed"
                when (val result = exitRoutes.validateUpstreamTransfer(binding, actualPeerNodeId, now)) {
                    UpstreamTransferValidation.Accepted -> null
                    is UpstreamTransferValidation.Rejected -> "node_server_${result.reason.name.lowercase()}"
                }
            }
            ModelMessageLayer.PASSIVE -> {
                val destination = (work.finalDestination as? OperationalEndpoint.Node)?.nodeId
                    ?: return@firstNotNullOfOrNull "passive_destination_missing"
                val expectedNext = (work.nextHop as? OperationalEndpoint.Node)?.nodeId
                    ?: return@firstNotNullOfOrNull "passive_next_hop_missing"
                // A passive transfer whose next hop is the current parent passes without
                // breadcrumb checks.
                val parent = exitRoutes.upstreamBinding(now)?.parentNodeId
                if (parent != null && expectedNext == parent) return@firstNotNullOfOrNull null
                val breadcrumb = exitRoutes.breadcrumb(destination, now)
                    ?: return@firstNotNullOfOrNull "passive_breadcrumb_missing"
                if (work.routeRevision != breadcrumb.pulseSequence) return@firstNotNullOfOrNull "passive_breadcrumb_revision_changed"
                when (val result = exitRoutes.validateDownstreamTransfer(destination, actualPeerNodeId, null, now)) {
                    DownstreamTransferValidation.Accepted -> null
                    is DownstreamTransferValidation.Rejected -> "passive_${result.reason.name.lowercase()}"
                }
            }
        }
    }

    // Answers one incoming probe. Receiver mode must be on, the frame's sender must be the probe's
    // origin, and the target must be this node. The socket read timeout grows to 45 s while probes
    // flow, and each probe is recorded as evidence on receipt and ACKed back. DIRECT probes finish
    // the session once all sequences have arrived; other modes collect probes for the gateway
    // upload.
    private suspend fun handleFieldProbe(socket: Socket, frame: PrototypeDirectMessageFrame) {
        val probe = runCatching { PrototypeFieldTestWireCodec.decodeProbe(frame.body) }.getOrElse {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test probe rejected")
            return
        }
        if (!fieldTestReceiverEnabled || frame.senderNodeId != probe.originNodeId ||
            probe.targetNodeId != identity.nodeId.value
        ) {
            logDiagnostic("field-test probe ignored: receiver mode off or target mismatch")
            return
        }
        socket.soTimeout = FIELD_TEST_ACTIVE_SOCKET_TIMEOUT_MILLIS
        val path = if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "Server ACK" else "Direct"
        val role = if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "gateway" else "receiver"
        opsRepository.recordFieldTestEvidence(
            probe.sessionId, path, probe.originNodeId, role, FIELD_TEST_RECEIVE,
            probe.sequence, "probe durably received", "receiving"
        )
        // A synchronized set, because probes for one session may be handled by coroutines of
        // different sockets.
        val set = receivedFieldTestSequences.getOrPut(probe.sessionId) {
            Collections.synchronizedSet(LinkedHashSet())
        }
        set += probe.sequence
        writeFrame(socket, fieldProbeAckFrame(
            PrototypeFieldTestProbeAckPayload(
                probe.sessionId, probe.sequence, probe.packetId, probe.payloadHash
            )
        ))
        opsRepository.recordFieldTestEvidence(
            probe.sessionId, path, probe.originNodeId, role, FIELD_TEST_ACK_SENT,
            probe.sequence, "durable receive ACK returned to origin", "origin_ack_sent"
        )
        // Non-DIRECT probes return here, so the DIRECT completion below never runs for them.
        if (probe.mode != PrototypeFieldTestMode.DIRECT) {
            val probes = receivedServerFieldTestProbes.getOrPut(probe.sessionId) { ConcurrentHashMap() }
            probes[probe.sequence] = probe
            // The gateway forwards a session once all 100 probes have arrived, only once per session.
            if (probes.size == SimpleV1FieldTestLimits.PROBE_COUNT &&
                serverUploadSessions.add(probe.sessionId)
            ) {
                scope?.launch {
                    completeServerFieldTestAtGateway(socket, probe.originNodeId, probes.values.toList())
                }
            }
            return
        }
        // Completion compares the count of distinct sequences with PROBE_COUNT. The timeout is
        // restored to 8 s if the socket is still open.
        if (set.size != SimpleV1FieldTestLimits.PROBE_COUNT) return
        opsRepository.finishFieldTestSession(
            probe.sessionId, path, probe.originNodeId, role, "received complete"
        )
        receivedFieldTestSequences.remove(probe.sessionId)
        if (!socket.isClosed) {
            socket.soTimeout = SYNC_SESSION_IDLE_TIMEOUT_MILLIS
        }
    }

    // Handles incoming field-test acknowledgements: a nearby probe ACK and a server ACK set,
    // checking each against the probes this node sent and recording the evidence when they match.

    private suspend fun handleFieldProbeAck(frame: PrototypeDirectMessageFrame) {
        val ack = runCatching { PrototypeFieldTestWireCodec.decodeProbeAck(frame.body) }
            .getOrElse {
                publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test nearby ACK rejected")
                return
            }
        // An ACK for a session or sequence this node did not send is dropped silently.
        val probe = sourceFieldTestProbes[ack.sessionId]?.get(ack.sequence) ?: return
        // Binding rule: the ACK must come from the probe's target and repeat its packet id and
        // payload hash.
        if (frame.senderNodeId != probe.targetNodeId || ack.packetId != probe.packetId || ack.payloadHash != probe.payloadHash) {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "field-test nearby ACK binding mismatch")
            return
        }
        opsRepository.recordFieldTestEvidence(
            ack.sessionId,
            if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "Server ACK" else "Direct",
            frame.senderNodeId,
            "sender",
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "DESTINATION_ACK_RECEIVED" else "TRANSIT_ACK_RECEIVED",
            ack.sequence,
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "destination node ACK received" else "transit gateway ACK received",
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "destination_ack_received" else "transit_ack_received",
        )
        // Wakes a waiter for this sequence if one is registered.
        pendingFieldProbeAcks[fieldTestAckKey(ack.sessionId, ack.sequence)]?.complete(ack)
    }

    private suspend fun handleFieldServerAck(frame: PrototypeDirectMessageFrame) {
        val serverAck = runCatching { PrototypeFieldTestWireCodec.decodeServerAck(frame.body) }
            .getOrElse {
                publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test server ACK rejected")
                return
            }
        // ACKs for unknown sessions are dropped silently.
        val probes = sourceFieldTestProbes[serverAck.sessionId]?.values?.toList() ?: return
        // The set only counts when all 100 probes went to the sender and the digest matches.
        val validSet = probes.size == SimpleV1FieldTestLimits.PROBE_COUNT &&
            probes.all { it.targetNodeId == frame.senderNodeId } &&
            PrototypeFieldTestWireCodec.probeSetDigest(probes) == serverAck.probeSetDigest
        if (!validSet) {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "field-test server ACK set mismatch")
            return
        }
        opsRepository.recordServerAckSet(serverAck.sessionId, "Server ACK", frame.senderNodeId, "sender", "exact server ACK set returned to origin")
        pendingFieldServerAcks[serverAck.sessionId]?.complete(serverAck)
    }

    // Runs on a gateway once all probes of a session have arrived: it uploads, records the server
    // ACK set, sends the digest back to the origin and finishes the session. Any failure records
    // an upload error and finishes the session as "incomplete". The finally block restores the
    // socket timeout and clears session state, so a later complete set could upload again.
    private suspend fun completeServerFieldTestAtGateway(
        socket: Socket,
        originNodeId: String,
        probes: List<PrototypeFieldTestProbePayload>,
    ) {
        // Callers pass the full probe set, so first() has an element.
        val runId = probes.first().sessionId
        try {
            val ordered = uploadServerFieldTestBatch(probes)
            val digest = PrototypeFieldTestWireCodec.probeSetDigest(ordered)
            opsRepository.recordServerAckSet(
                sessionId = runId,
                path = "Server ACK",
                targetPeerNodeId = originNodeId,
                localRole = "gateway",
                detail = "server durably accepted exact 100-probe set",
            )
            writeFrame(socket, fieldServerAckFrame(PrototypeFieldTestServerAckPayload(
                sessionId = runId,
                acknowledgedCount = SimpleV1FieldTestLimits.PROBE_COUNT,
                probeSetDigest = digest,
            )))
            opsRepository.finishFieldTestSession(
                sessionId = runId,
                path = "Server ACK",
                targetPeerNodeId = originNodeId,
                localRole = "gateway",
                status = "server ACK returned",
            )
        } catch (failure: Exception) {
            opsRepository.recordFieldTestEvidence(
                sessionId = runId,
                path = "Server ACK",
                targetPeerNodeId = originNodeId,
                localRole = "gateway",
                eventType = "SERVER_UPLOAD_FAILED",
                sequence = SimpleV1FieldTestLimits.PROBE_COUNT,
                detail = failure.message?.take(64) ?: "server upload failed",
                stage = "waiting_server_ack",
            )
            opsRepository.finishFieldTestSession(
                sessionId = runId,
                path = "Server ACK",
                targetPeerNodeId = originNodeId,
                localRole = "gateway",
                status = "incomplete: server ACK 0/100",
            )
            logDiagnostic("field-test server upload failed: ${failure.message.orEmpty()}")
        } finally {
            if (!socket.isClosed) socket.soTimeout = SYNC_SESSION_IDLE_TIMEOUT_MILLIS
            receivedServerFieldTestProbes.remove(runId)
            receivedFieldTestSequences.remove(runId)
            serverUploadSessions.remove(runId)
        }
    }

    // Requires exactly PROBE_COUNT SERVER_ACK probes addressed to this gateway and posts them as
    // JSON, sorted by sequence. The reply is accepted only if it is a 2xx with ok and received
    // true and one matching ACK per sequence 1..100. Any mismatch throws, which
    // completeServerFieldTestAtGateway records as an upload failure.
    private suspend fun uploadServerFieldTestBatch(
        probes: List<PrototypeFieldTestProbePayload>
    ): List<PrototypeFieldTestProbePayload> {
        require(probes.size == SimpleV1FieldTestLimits.PROBE_COUNT) { "server upload requires exactly 100 probes" }
        // Sorting fixes the order both for the JSON array and for the digest the caller computes
        // on the returned list.
        val orderedProbes = probes.sortedBy { it.sequence }
        PrototypeFieldTestWireCodec.probeSetDigest(orderedProbes)
        require(orderedProbes.all {
            it.mode == PrototypeFieldTestMode.SERVER_ACK &&
                it.gatewayNodeId == identity.nodeId.value &&
                it.targetNodeId == identity.nodeId.value
        }) { "server upload probe gateway binding mismatch" }
        val sessionId = orderedProbes.first().sessionId
        val root = JSONObject().apply {
            put("cluster_id", "c2r-prototype")
            put("payload_mode", "full_snapshot")
            put("client_data_version", "c2r-ft-$sessionId")
            put("gateway_node_id", identity.nodeId.value)
            put("gateway", JSONObject().apply {
                put("node_id", identity.nodeId.value)
                put("name", localLabel)
                put("role", localMetadata.roleCode)
                put("time", System.currentTimeMillis())
                put("internet_validated", localMetadata.serverHelloOk)
            })
            put("field_test_probes", JSONArray().apply {
                orderedProbes.forEach { probe ->
                    put(JSONObject().apply {
                        put("packet_id", probe.packetId)
                        put("session_id", probe.sessionId)
                        put("sequence", probe.sequence)
                        put("mode", "SERVER_ROUND_TRIP")
                        put("origin_node_id", probe.originNodeId)
                        put("target_node_id", probe.targetNodeId)
                        put("gateway_node_id", probe.gatewayNodeId)
                        put("payload_hash", probe.payloadHash)
                        put("route_trace", probe.route.joinToString(">"))
                        put("created_at_ms", probe.createdAtEpochMillis)
                        // Edges and hops are both one less than the route length; a route of three
                        // nodes gives 2.
                        put("expected_edges", probe.route.size - 1)
                        put("expected_hops", probe.route.size - 1)
                    })
                }
            })
        }
        // The connection uses an 8 s connect timeout and a 15 s read timeout.
        val url = URL(gatewaySyncUrl)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = FIELD_TEST_SERVER_CONNECT_TIMEOUT_MILLIS
            readTimeout = FIELD_TEST_SERVER_READ_TIMEOUT_MILLIS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            connection.outputStream.use { it.write(root.toString().toByteArray(StandardCharsets.UTF_8)) }
            val status = connection.responseCode
            // An error response body is read from errorStream, which may be null and then yields
            // "".
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            require(status in 200..299) {
                "server field-test HTTP $status: ${body.take(80)}"
            }
            // A non-JSON body throws JSONException here.
            val response = JSONObject(body)
            require(response.optBoolean("ok") && response.optBoolean("received")) {
                "server did not acknowledge field-test upload"
            }
            val acks = response.optJSONArray("field_test_acks")
                ?: error("server field-test ACK set is missing")
            require(acks.length() == SimpleV1FieldTestLimits.PROBE_COUNT) {
                "server field-test ACK set is incomplete"
            }
            val bySequence = orderedProbes.associateBy { it.sequence }
            val ackSequences = linkedSetOf<Int>()
            for (index in 0 until acks.length()) {
                val ack = acks.getJSONObject(index)
                val sequence = ack.getInt("sequence")
                val probe = bySequence[sequence] ?: error("server ACK sequence is unexpected")
                // Each ACK must repeat the probe's packet id, session, payload hash (compared
                // lower-cased), this gateway's id and the same route trace, and must carry a
                // receipt id starting with "FTSR-".
                require(
                    ack.getString("packet_id") == probe.packetId &&
                        ack.getString("session_id") == probe.sessionId &&
                        ack.getString("payload_hash").lowercase() == probe.payloadHash &&
                        ack.getString("gateway_node_id") == identity.nodeId.value &&
                        ack.getString("route_trace") == probe.route.joinToString(">") &&
                        ack.getString("server_receipt_id").startsWith("FTSR-")
                ) { "server field-test ACK binding mismatch" }
                ackSequences += sequence
            }
            // With 100 ACKs, a repeated sequence leaves the set short of 1..100 and fails here.
            require(ackSequences == (1..SimpleV1FieldTestLimits.PROBE_COUNT).toSet()) {
                "server field-test ACK sequences are not exactly 1..100"
            }
            return orderedProbes
        } finally {
            // Disconnects on success and failure alike.
            connection.disconnect()
        }
    }

    // Records a sighting of a device. The key is the node id, given directly or resolved through
    // the discovery index, else "device:<address>", and a device entry moves under the node id
    // once that resolves. The topology revision is bumped, outside the lock, only when identity
    // fields changed.
    private fun upsertPeer(
        srcDevice: WifiP2pDevice,
        nodeId: String?,
        label: String?,
        source: String,
        connected: Boolean,
        roleCode: String? = null,
        gradient: Int? = null,
        advertisedDataVersion: String? = null,
    ) {
        val topologyChanged = synchronized(lock) {
            val now = System.currentTimeMillis()
            val resolvedNodeId = discoveryIdentityIndex.resolveNodeId(srcDevice.deviceAddress, nodeId)
            val deviceKey = "device:${srcDevice.deviceAddress.lowercase(Locale.ROOT)}"
            val key = resolvedNodeId ?: deviceKey
            // A peer first tracked under its device address is moved to its node id once that resolves.
            val deviceObservation = if (resolvedNodeId != null && deviceKey != key) knownPeers.remove(deviceKey) else null
            // The moved device entry serves as the existing entry, so its label and readings carry
            // over.
            val existing = knownPeers[key] ?: deviceObservation
            // A device-only sighting that the index maps to a known node keeps the existing label
            // and source, so a requestPeers refresh does not replace the stored label with the
            // device name.
            val observationMatchedByDevice = nodeId == null && resolvedNodeId != null && existing != null
            // With no node id at all, the entry gets "unknown-" plus the last 5 characters of the
            // address; hello hints and index retention skip such ids.
            val resolvedId = resolvedNodeId
                ?: existing?.nodeId
                ?: "unknown-${srcDevice.deviceAddress.takeLast(5)}"
            val peer = object {
                val id = resolvedId
                val displayName = when {
                    observationMatchedByDevice -> requireNotNull(existing).label
                    !label.isNullOrBlank() -> label
                    else -> existing?.label ?: "C2R peer"
                }
                val observationSource = if (observationMatchedByDevice) requireNotNull(existing).source else source
            }
            // A device sighting always sets directReachable, and connected never flips back to
            // false here. A null roleCode also keeps the old gradient.
            knownPeers[key] = KnownPeer(
                key = key,
                nodeId = peer.id,
                label = peer.displayName,
                deviceAddress = srcDevice.deviceAddress,
                source = peer.observationSource,
                directReachable = true,
                connected = connected || existing?.connected == true,
                lastSeenAtEpochMillis = now,
                wifiSignalDbm = currentWifiRssiDbm() ?: existing?.wifiSignalDbm,
                latitude = existing?.latitude,
                longitude = existing?.longitude,
                headingDegrees = existing?.headingDegrees,
                roleCode = roleCode ?: existing?.roleCode ?: "unknown",
                gradient = if (roleCode != null) gradient else existing?.gradient,
                routeToGateway = existing?.routeToGateway ?: emptyList(),
                advertisedDataVersion = advertisedDataVersion ?: existing?.advertisedDataVersion.orEmpty(),
            )
            val previous = existing?.topologyIdentity()
            val next = knownPeers[key]?.topologyIdentity()
            publishKnownPeersLocked()
            previous != next
        }
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

    // Socket-side update keyed directly by node id. Null metadata keeps every stored descriptive
    // field, while label, connected and source are always overwritten.
    private fun upsertPeerFromSocket(
        peerNodeId: String,
        label: String,
        connected: Boolean,
        metadata: PrototypeNodeMetadata?,
    ) {
        var topologyChanged = false
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val existing = knownPeers[peerNodeId]
            val normalizedMetadata = metadata?.normalized()
            val updated = KnownPeer(
                nodeId = peerNodeId,
                key = peerNodeId,
                label = label,
                deviceAddress = existing?.deviceAddress,
                source = "prototype_socket",
                directReachable = true,
                connected = connected,
                lastSeenAtEpochMillis = now,
                wifiSignalDbm = currentWifiRssiDbm() ?: existing?.wifiSignalDbm,
                latitude = normalizedMetadata?.latitude ?: existing?.latitude,
                longitude = normalizedMetadata?.longitude ?: existing?.longitude,
                headingDegrees = normalizedMetadata?.headingDegrees ?: existing?.headingDegrees,
                roleCode = normalizedMetadata?.roleCode ?: existing?.roleCode ?: "unknown",
                gradient = normalizedMetadata?.gradient ?: existing?.gradient,
                routeToGateway = normalizedMetadata?.routeToGateway ?: existing?.routeToGateway.orEmpty(),
                advertisedDataVersion = normalizedMetadata?.dataVersion ?: existing?.advertisedDataVersion.orEmpty(),
            )
            topologyChanged = existing?.topologyIdentity() != updated.topologyIdentity()
            knownPeers[peerNodeId] = updated
            publishKnownPeersLocked()
        }
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

    private fun pruneAndPublishKnownPeers() {
        synchronized(lock) {
            publishKnownPeersLocked()
        }
    }

    // The caller must hold lock. It prunes stale entries, then publishes one snapshot per node id,
    // choosing among duplicate entries by the comparator chain.
    private fun publishKnownPeersLocked(now: Long = System.currentTimeMillis()) {
        pruneKnownPeersLocked(now)
        PrototypeMeshState.publishPeers(
            knownPeers.values
                .groupBy { it.nodeId }
                .values
                // Keep one entry per node id, the best-ranked one.
                .map { duplicates ->
                    duplicates.sortedWith(
                        PublishLabelComparator(PublishSourceComparator(KnownPeerConnectedTieBreaker(PublishDirectReachableComparator())))
                    ).first()
                }
                .map { peer ->
                    PrototypePeerSnapshot(
                        nodeId = peer.nodeId,
                        label = peer.label,
                        source = peer.source,
                        directReachable = peer.directReachable,
                        connected = peer.connected,
                        lastSeenAtEpochMillis = peer.lastSeenAtEpochMillis,
                        wifiSignalDbm = peer.wifiSignalDbm,
                        latitude = peer.latitude,
                        longitude = peer.longitude,
                        headingDegrees = peer.headingDegrees,
                        roleCode = peer.roleCode,
                        gradient = peer.gradient,
                        routeToGateway = peer.routeToGateway,
                    )
                },
        )
    }

    // Connected peers never expire. Others expire after 45 s if directly reachable and after 120 s
    // otherwise; for example, a disconnected direct peer last seen 50 s ago is removed. The
    // identity index keeps only the node ids still present.
    private fun pruneKnownPeersLocked(now: Long) {
        val expired = knownPeers.filterValues { peer ->
            !peer.connected && now - peer.lastSeenAtEpochMillis > peer.expiryMillis
        }.keys.toList()
        if (expired.isEmpty()) {
            discoveryIdentityIndex.retainNodeIds(
                knownPeers.values.map { it.nodeId }.filterNot { it.startsWith("unknown-") }.toSet(),
            )
            return
        }
        expired.forEach { knownPeers.remove(it) }
        discoveryIdentityIndex.retainNodeIds(
            knownPeers.values.map { it.nodeId }.filterNot { it.startsWith("unknown-") }.toSet(),
        )
        // bumpTopologyRevision takes lock again; Kotlin's synchronized uses reentrant JVM
        // monitors, so this does not deadlock.
        bumpTopologyRevision()
        logDiagnostic("pruned ${expired.size} stale peer(s)")
    }

    private val KnownPeer.expiryMillis: Long
        get() = if (directReachable) PEER_STALE_WINDOW_MS else PASSIVE_PEER_STALE_WINDOW_MS

    // A blank or unknown id does nothing. lastSeen is reset, so the stale window starts at
    // disconnection.
    private fun markPeerDisconnectedLocked(peerNodeId: String?, reason: String, now: Long = System.currentTimeMillis()) {
        if (peerNodeId.isNullOrBlank()) {
            return
        }
        val existing = knownPeers[peerNodeId] ?: return
        knownPeers[peerNodeId] = existing.copy(
            connected = false,
            lastSeenAtEpochMillis = now,
            source = reason,
        )
    }

    // Iterates over a key snapshot and rewrites every entry with connected = false and the given
    // reason.
    private fun markAllPeersDisconnectedLocked(reason: String, now: Long = System.currentTimeMillis()) {
        knownPeers.keys.toList().forEach { peerNodeId ->
            val existing = knownPeers[peerNodeId] ?: return@forEach
            knownPeers[peerNodeId] = existing.copy(
                connected = false,
                lastSeenAtEpochMillis = now,
                source = reason,
            )
        }
    }

    // Adds a peer learned second-hand from viaNodeId. Hints naming this node or the relay are
    // ignored, and an entry that is already directly reachable is never replaced. A hint that
    // fails to normalise is dropped.
    private fun upsertPassivePeerHint(viaNodeId: String, hint: PrototypePeerHint) {
        val normalizedHint = hint.normalized() ?: return
        if (normalizedHint.nodeId == identity.nodeId.value || normalizedHint.nodeId == viaNodeId) {
            return
        }
        var topologyChanged = false
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val existing = knownPeers[normalizedHint.nodeId]
            if (existing?.directReachable == true) {
                return
            }
            val updated = KnownPeer(
                nodeId = normalizedHint.nodeId,
                key = normalizedHint.nodeId,
                label = normalizedHint.label.takeIf(String::isNotBlank) ?: existing?.label ?: "C2R-${normalizedHint.nodeId.takeLast(8)}",
                deviceAddress = existing?.deviceAddress,
                source = "peer_gossip:${viaNodeId.takeLast(8)}",
                directReachable = false,
                connected = false,
                lastSeenAtEpochMillis = now,
                wifiSignalDbm = null,
                latitude = normalizedHint.latitude ?: existing?.latitude,
                longitude = normalizedHint.longitude ?: existing?.longitude,
                headingDegrees = normalizedHint.headingDegrees ?: existing?.headingDegrees,
                roleCode = normalizedHint.roleCode,
                gradient = normalizedHint.gradient,
                routeToGateway = existing?.routeToGateway.orEmpty(),
                advertisedDataVersion = existing?.advertisedDataVersion.orEmpty(),
            )
            topologyChanged = existing?.topologyIdentity() != updated.topologyIdentity()
            knownPeers[normalizedHint.nodeId] = updated
            publishKnownPeersLocked()
        }
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

    /**
     * Returns at most four hints, excluding "unknown-" ids and this node. Directly reachable peers
     * come first, then the most recently seen.
     */
    private fun peerHintsForHello(): List<PrototypePeerHint> {
        return synchronized(lock) {
            knownPeers.values
                .asSequence()
                .filterNot { it.nodeId.startsWith("unknown-") || it.nodeId == identity.nodeId.value }
                .sortedWith(
                    HelloLastSeenComparator(HelloDirectReachableComparator<KnownPeer>()),
                )
                .map {
                    PrototypePeerHint(
                        nodeId = it.nodeId,
                        label = it.label,
                        roleCode = it.roleCode,
                        gradient = it.gradient,
                        latitude = it.latitude,
                        longitude = it.longitude,
                        headingDegrees = it.headingDegrees,
                    )
                }
                .take(MAX_HELLO_PEER_HINTS)
                .toList()
        }
    }

    // The hello body is the local metadata with the current data version and up to four peer
    // hints.
    private fun helloFrame(): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.HELLO,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("hello"),
            body = localMetadata.copy(
                dataVersion = currentDataVersion(),
                peerHints = peerHintsForHello(),
            ).toWireBody(),
        )
    }

    private fun receiptFrame(receivedMessageId: String): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.RECEIPT,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("receipt"),
            body = receivedMessageId,
        )
    }

    private fun readReceiptFrame(readMessageId: String): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.READ_RECEIPT,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("read"),
            body = readMessageId,
        )
    }

    // The frame's message id is the probe's packet id.
    private fun fieldProbeFrame(probe: PrototypeFieldTestProbePayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_PROBE,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = probe.packetId,
            body = PrototypeFieldTestWireCodec.encodeProbe(probe),
        )
    }

    private fun fieldProbeAckFrame(ack: PrototypeFieldTestProbeAckPayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_PROBE_ACK,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("field-ack"),
            body = PrototypeFieldTestWireCodec.encodeProbeAck(ack),
        )
    }

    private fun fieldServerAckFrame(ack: PrototypeFieldTestServerAckPayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_SERVER_ACK,
            senderNodeId = identity.nodeId.value,
            senderLabel = localLabel,
            sentAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("server-ack"),
            body = PrototypeFieldTestWireCodec.encodeServerAck(ack),
        )
    }

    // Marks inbound texts from the peer as read locally, then sends one read receipt per message
    // to every open socket of that peer. With no open socket, the messages stay marked read and no
    // receipt is sent. A failed write closes the socket.
    suspend fun markThreadRead(peerNodeId: String) {
        val readMessageIds = opsRepository.markInboundTextRead(peerNodeId)
        if (readMessageIds.isEmpty()) {
            return
        }
        val targetSockets = synchronized(lock) {
            sockets.filter { socket ->
                !socket.isClosed && socketPeers[socket] == peerNodeId
            }
        }
        for (readMessageId in readMessageIds) {
            targetSockets.forEach { socket ->
                val write = runCatching {
                    writeFrame(socket, readReceiptFrame(readMessageId))
                }
                if (write.isFailure) {
                    closeSocket(socket)
                }
            }
        }
    }

    // Writes one encoded frame. The socket monitor keeps concurrent writers from interleaving
    // frame bytes, and IOException propagates to the caller.
    @Throws(IOException::class)
    private fun writeFrame(socket: Socket, frame: PrototypeDirectMessageFrame) {
        val payload = PrototypeDirectMessageCodec.encode(frame).toByteArray(StandardCharsets.UTF_8)
        synchronized(socket) {
            socket.getOutputStream().write(payload)
            socket.getOutputStream().flush()
        }
    }

    private fun closeSocketsAndServer() {
        closePeerSockets("mesh_stop")
        runCatching { serverSocket?.close() }
    }

    // The socket list is swapped out under lock and closed outside it. Peers are marked
    // disconnected with the given reason, and the count is set to 0. An event and log line appear
    // only when something was closed.
    private fun closePeerSockets(reason: String) {
        val closing = synchronized(lock) {
            val snapshot = sockets.toList()
            sockets.clear()
            socketPeers.clear()
            markAllPeersDisconnectedLocked(reason)
            publishKnownPeersLocked()
            PrototypeMeshState.updateConnectedSocketCount(0)
            snapshot
        }
        closing.forEach { runCatching { it.close() } }
        if (closing.isNotEmpty()) {
            publishEvent(MeshRuntimeEventKind.SESSION_CLOSED, "prototype sockets closed: $reason")
            logDiagnostic("closed ${closing.size} peer socket(s): $reason")
        }
    }

    // Removes one socket and marks its peer disconnected only if no other socket maps to that
    // peer. A second call for the same socket finds nothing, so no event is published. Removing
    // the last tracked socket triggers the group release.
    private fun closeSocket(socket: Socket) {
        val peerNodeId: String?
        val remainingCount: Int
        val wasTracked = synchronized(lock) {
            val removed = sockets.remove(socket)
            peerNodeId = socketPeers.remove(socket)
            // Only mark the peer disconnected when no other socket still belongs to it.
            if (socketPeers.values.none { it == peerNodeId }) {
                markPeerDisconnectedLocked(peerNodeId, "prototype_socket_closed")
            }
            publishKnownPeersLocked()
            remainingCount = sockets.size
            PrototypeMeshState.updateConnectedSocketCount(remainingCount)
            removed
        }
        runCatching { socket.close() }
        if (wasTracked) {
            publishEvent(MeshRuntimeEventKind.SESSION_CLOSED, "prototype socket closed")
        }
        logDiagnostic(
            when {
                peerNodeId.isNullOrBlank() -> "prototype socket closed; remaining=$remainingCount"
                else -> "prototype socket closed for ${peerNodeId.takeLast(8)}; remaining=$remainingCount"
            }
        )
        // The last tracked socket is gone, so the Wi-Fi Direct group can be released.
        if (wasTracked && remainingCount == 0) {
            scope?.launch {
                IdleGroupReleaseAndRefresh(this@WifiDirectPrototypeAdapter)()
            }
        }
    }

    // Acts only on a group known to be formed, running ReleaseIdleGroupRemoval on the main thread.
    internal suspend fun releaseIdleWifiDirectGroup() {
        val localManager = manager ?: return
        val activeChannel = channel ?: return
        val groupInfo = lastGroupInfo ?: return
        if (!groupInfo.groupFormed) {
            return
        }
        withContext(Dispatchers.Main.immediate) {
            ReleaseIdleGroupRemoval(localManager, activeChannel, this@WifiDirectPrototypeAdapter).run()
        }
    }

    private fun rememberSocketPeer(socket: Socket, peerNodeId: String) {
        synchronized(lock) {
            socketPeers[socket] = peerNodeId
        }
    }

    // Bridges a Wi-Fi Direct callback to a suspend call. The isActive guards keep a cancelled
    // coroutine from being resumed. onFailure throws IllegalStateException naming the operation
    // and the numeric reason, and a SecurityException from the call itself is rethrown.
    private suspend fun awaitWifiAction(
        operation: String,
        start: (WifiP2pManager.ActionListener) -> Unit
    ) {
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                start(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    }

                    override fun onFailure(reason: Int) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IllegalStateException("$operation failed: $reason")
                            )
                        }
                    }
                })
            } catch (security: SecurityException) {
                if (continuation.isActive) {
                    continuation.resumeWithException(security)
                }
            }
        }
    }

    // API 33 and above need NEARBY_WIFI_DEVICES; older versions need fine location.
    private fun hasWifiDirectPermission(): Boolean = if (Build.VERSION.SDK_INT >= 33) {
        appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Events are dropped while no sink is set, and the detail is cut to 160 characters.
    internal fun publishEvent(kind: MeshRuntimeEventKind, detail: String) {
        eventSink?.invoke(
            MeshRuntimeEvent(
                generation = currentGeneration,
                adapterId = id,
                kind = kind,
                detail = detail.take(MAX_DIAGNOSTIC_LENGTH)
            )
        )
    }

    internal fun logDiagnostic(message: String) {
        Log.i(TAG, message.take(MAX_DIAGNOSTIC_LENGTH))
    }

    // Named reasons keep their numeric code; any other value prints as UNKNOWN.
    internal fun wifiP2pReasonName(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "ERROR($reason)"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED($reason)"
        WifiP2pManager.BUSY -> "BUSY($reason)"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS($reason)"
        else -> "UNKNOWN($reason)"
    }

    // BUSY gets the 20 s cooldown; every other reason gets 12 s.
    internal fun connectFailureCooldownMillis(reason: Int): Long = when (reason) {
        WifiP2pManager.BUSY -> BUSY_CONNECT_COOLDOWN_MILLIS
        else -> CONNECT_RETRY_COOLDOWN_MILLIS
    }

    // For example, "hello-<millis>-" followed by the first 8 characters of a random UUID.
    private fun newMessageId(prefix: String = "msg"): String =
        "$prefix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"

    // Returns the current Wi-Fi RSSI, or null when unavailable or outside -127..0 dBm.
    private fun currentWifiRssiDbm(): Int? {
        // Looks WifiManager up through the application context; a missing service returns null.
        val wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val rawRssi = runCatching { wifiManager.connectionInfo?.rssi }.getOrNull() ?: return null
        return rawRssi.takeIf { it in -127..0 }
    }

    // One in-progress role negotiation, held in activeGoElection.
    internal data class ActiveGoElection(
        val remoteNodeId: String,
        val deviceAddress: String,
        val localRole: WifiDirectNegotiatedRole,
        val remoteDataVersion: String,
        val startedAtEpochMillis: Long
    ) {
        // An election stays active for 45 seconds after it started.
        fun isActive(now: Long): Boolean = now - startedAtEpochMillis < 45_000L
    }

    // request is always the requester's advertisement and grant the target's, whichever side this
    // node is on; requesterLocal says which side that is. completed is mutable, and session and
    // gate code set it to end the pair early.
    internal data class ActiveSimpleV1Pair(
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
    internal object IgnoreActionListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {}

        override fun onFailure(reason: Int) {}
    }

    // One entry of knownPeers. topologyIdentity leaves out time, signal, location, connection
    // state and source, so changes to those never bump the topology revision.
    internal data class KnownPeer(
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
        fun topologyIdentity(): PeerTopologyIdentity =
            PeerTopologyIdentity(nodeId, label, directReachable, roleCode, gradient, routeToGateway)
    }

    // Data versions of both sides at the last sync with one peer.
    private data class PeerSyncLedger(
        val lastRemoteDataVersion: String,
        val lastLocalDataVersion: String,
    )

    // Whether two identities are equal decides if an upsert bumps the topology revision.
    internal data class PeerTopologyIdentity(
        val nodeId: String,
        val label: String,
        val directReachable: Boolean,
        val roleCode: String,
        val gradient: Int?,
        val routeToGateway: List<String>,
    )

    private data class SocketCloseResult(
        val peerNodeId: String?,
        val remainingSocketCount: Int,
        val wasTracked: Boolean,
    )

    companion object {
        const val ADAPTER_ID = "wifi-direct-prototype"
        private const val ADVERTISEMENT_REFRESH_DEBOUNCE_MILLIS = 250L
        private const val BUSY_CONNECT_COOLDOWN_MILLIS = 20000L
        private const val CONNECT_RETRY_COOLDOWN_MILLIS = 12000L
        private const val CONNECT_TIMEOUT_MILLIS = 4000L
        private const val DIRECT_REACHABILITY_TTL_MILLIS = 45000L
        private const val DIRECT_ROUTE_OBSERVATION_MILLIS = 45000L
        private const val DISCOVERY_FAILURE_LOG_INTERVAL_MILLIS = 60000L
        private const val DISCOVERY_REFRESH_INTERVAL_MILLIS = 15000L
        private const val DISCOVERY_REFRESH_MIN_INTERVAL_MILLIS = 12000L
        private const val FIELD_TEST_ACTIVE_SOCKET_TIMEOUT_MILLIS = 45000
        private const val FIELD_TEST_ARBITER_POLL_MILLIS = 200L
        private const val FIELD_TEST_PROBE_ACK_TIMEOUT_MILLIS = 4000L
        private const val FIELD_TEST_PROBE_INTERVAL_MILLIS = 40L
        private const val FIELD_TEST_SERVER_ACK_TIMEOUT_MILLIS = 30000L
        private const val FIELD_TEST_SERVER_CONNECT_TIMEOUT_MILLIS = 8000
        private const val FIELD_TEST_SERVER_READ_TIMEOUT_MILLIS = 15000
        private const val FIELD_TEST_SERVER_SYNC_URL = "http://203.0.113.10/alvora_gateway/api/sync.php"
        private const val FIELD_TEST_SOCKET_WAIT_MILLIS = 20000L
        private const val GROUP_NEGOTIATION_TIMEOUT_MILLIS = 45000L
        /**
         * Wi-Fi Direct group-owner intent ranges from 0 to 15; 15 asks most strongly to be owner.
         */
        private const val GROUP_OWNER_INTENT = 15
        private const val MAX_ADVERTISED_GRADIENT = 32
        private const val MAX_DIAGNOSTIC_LENGTH = 160
        private const val MAX_HELLO_PEER_HINTS = 4
        private const val MAX_PENDING_FLUSH = 24
        private const val MAX_SYNC_LEDGER_PEERS = 128
        private const val PASSIVE_PEER_TTL_MILLIS = 120000L
        /**
         * Listening port for peer sockets; it is public so other code can refer to it.
         */
        const val PROTOTYPE_PORT = 45779
        private const val SERVICE_INSTANCE_PREFIX = "AlvoRaC2R-"
        private const val SERVICE_REG_TYPE = "_alvora._tcp"
        private const val SIMPLE_V1_BUSY_LEASE_MILLIS = 10000L
        /**
         * 0 is the weakest owner intent, leaving ownership to the granting peer.
         */
        private const val SIMPLE_V1_REQUESTER_GROUP_OWNER_INTENT = 0
        private const val SIMPLE_V1_STALE_BOOT_TTL_MILLIS = 120000L
        private const val SIMPLE_V1_WORK_LEASE_MILLIS = 12000L
        private const val SYNC_SESSION_IDLE_TIMEOUT_MILLIS = 8000
        private const val TAG = "FloodMeshC2RMesh"
        private const val TXT_APP = "app"
        private const val TXT_APP_VALUE = "alvora_c2r"
        private const val TXT_DATA_VERSION = "data_version"
        private const val TXT_GO_ELECTION_KEY = "go_key"
        private const val TXT_GRADIENT = "gradient"
        private const val TXT_NAME = "name"
        private const val TXT_NODE_ID = "node_id"
        private const val TXT_PORT = "port"
        private const val TXT_ROLE = "role"
        private const val PEER_STALE_WINDOW_MS = 45_000L
        private const val PASSIVE_PEER_STALE_WINDOW_MS = 120_000L
        private const val SIMPLE_V1_PAIR_TTL_MILLIS = 45_000L
    }
}

// Urgent first, then overdue, then by layer, larger wait buckets first, then stable keys.
internal val simpleV1ProposalOrder = compareBy<SimpleV1Advertisement>(
    { if (it.layer == SimpleV1AdvertisedLayer.URGENT) 0 else 1 },
    { if (it.overdue == true) 0 else 1 },
    {
        // Example: of two URGENT requests, the overdue one ranks first. With equal layers and
        // overdue flags, a wait bucket of 3 beats 1 because -3 sorts before -1. Pair key and then
        // ticket id settle any remaining tie in string order.
        when (it.layer) {
            SimpleV1AdvertisedLayer.URGENT -> 0
            SimpleV1AdvertisedLayer.NODE_SERVER -> 1
            SimpleV1AdvertisedLayer.PASSIVE -> 2
            SimpleV1AdvertisedLayer.DIRECT -> 3
            null -> 4
        }
    },
    { -(it.waitBucket ?: 0) },
    { it.pairKey.orEmpty() },
    { it.ticketId.orEmpty() }
)

/**
 * Maps metadata flags to an advertised role, checking server hello first, then the rescue code.
 */
private fun PrototypeNodeMetadata.toAdvertisedRole(): SimpleV1AdvertisedRole {
    return when {
        serverHelloOk && rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE_GATEWAY
        serverHelloOk -> SimpleV1AdvertisedRole.GATEWAY
        rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE
        else -> SimpleV1AdvertisedRole.NORMAL
    }
}

/**
 * A null reads as 0.
 */
internal fun Long?.orZero(): Long = this ?: 0L

/**
 * Example: NORMAL with W(3) gives "normal_w3", while gradient B or null gives "normal_b". Other
 * roles ignore the gradient.
 */
internal fun SimpleV1AdvertisedRole.toLegacyRoleCode(
    gradient: SimpleV1AdvertisedGradient?
): String {
    return when (this) {
        SimpleV1AdvertisedRole.RESCUE_GATEWAY -> "rescue_gateway"
        SimpleV1AdvertisedRole.GATEWAY -> "gateway"
        SimpleV1AdvertisedRole.RESCUE -> "rescue"
        SimpleV1AdvertisedRole.NORMAL -> when (gradient) {
            is SimpleV1AdvertisedGradient.W -> "normal_w${gradient.hopCount}"
            SimpleV1AdvertisedGradient.B,
            null -> "normal_b"
        }
    }
}

/**
 * Lower-cases, keeps a-z, digits and underscores, and caps the result at 32 characters;
 * "Gateway-1" becomes "gateway1", and input with nothing left becomes "unknown".
 */
internal fun cleanRoleCode(value: String): String =
    value.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }.take(32).ifBlank { "unknown" }

/**
 * Trims, drops control characters and keeps 48 characters, then shortens until the UTF-8 form is
 * at most 64 bytes. Example: 48 three-byte characters (144 bytes) shrink to 21 characters (63
 * bytes).
 */
internal fun cleanDisplayName(value: String): String {
    var clean = value.trim().filterNot { Character.isISOControl(it) }.take(48)
    // Drop trailing characters until the UTF-8 encoding fits the byte limit.
    while (clean.toByteArray(StandardCharsets.UTF_8).size > 64) {
        clean = clean.dropLast(1)
    }
    return clean.trim()
}

/**
 * Same cleaning with a 24-byte cap, so three-byte characters stop at 8.
 */
internal fun cleanPeerHintLabel(value: String): String {
    var clean = cleanDisplayName(value)
    // Drop trailing characters until the UTF-8 encoding fits the byte limit.
    while (clean.toByteArray(StandardCharsets.UTF_8).size > 24) {
        clean = clean.dropLast(1)
    }
    return clean.trim()
}

/**
 * Keeps letters, digits, '-', '_' and '.', at most 64 characters; " 12-3 4 " becomes "12-34", and
 * a blank result becomes "0".
 */
internal fun cleanDataVersion(value: String): String =
    value.trim()
        .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
        .take(64)
        .ifBlank { "0" }

/**
 * Unlike the other cleaners, this rejects instead of stripping: any other character returns null,
 * as does blank input, so "node 1" gives null.
 */
internal fun cleanNodeIdForMetadata(value: String): String? {
    val nodeId = value.trim().take(80).takeIf { it.isNotBlank() } ?: return null
    return nodeId.takeIf { candidate ->
        candidate.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
    }
}

/**
 * Form URL encoding in UTF-8, so a space becomes "+".
 */
internal fun wireEncode(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * Malformed input, such as a lone "%", decodes to "".
 */
internal fun wireDecode(value: String): String =
    runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault("")

// PrototypeNodeMetadata calls the cleaners above in extension form.
@JvmName("cleanDisplayNameOf") internal fun String.cleanDisplayName(): String = cleanDisplayName(this)
@JvmName("cleanRoleCodeOf") internal fun String.cleanRoleCode(): String = cleanRoleCode(this)
@JvmName("cleanDataVersionOf") internal fun String.cleanDataVersion(): String = cleanDataVersion(this)
@JvmName("cleanNodeIdForMetadataOf") internal fun String.cleanNodeIdForMetadata(): String? = cleanNodeIdForMetadata(this)
@JvmName("wireEncodeOf") internal fun String.wireEncode(): String = wireEncode(this)
@JvmName("wireDecodeOf") internal fun String.wireDecode(): String = wireDecode(this)

/**
 * One-to-one map between the two role enums.
 */
internal fun SimpleV1AdvertisedRole.toPeerRole(): SimpleV1PeerRole =
    when (this) {
        SimpleV1AdvertisedRole.RESCUE_GATEWAY -> SimpleV1PeerRole.RESCUE_GATEWAY
        SimpleV1AdvertisedRole.GATEWAY -> SimpleV1PeerRole.GATEWAY
        SimpleV1AdvertisedRole.RESCUE -> SimpleV1PeerRole.RESCUE
        SimpleV1AdvertisedRole.NORMAL -> SimpleV1PeerRole.NORMAL
    }

/**
 * Inverse of toRoutingLayer below.
 */
internal fun MessageLayer.toAdvertisedLayer(): SimpleV1AdvertisedLayer =
    when (this) {
        MessageLayer.U -> SimpleV1AdvertisedLayer.URGENT
        MessageLayer.N -> SimpleV1AdvertisedLayer.NODE_SERVER
        MessageLayer.P -> SimpleV1AdvertisedLayer.PASSIVE
        MessageLayer.D -> SimpleV1AdvertisedLayer.DIRECT
    }

/**
 * Inverse of toAdvertisedLayer above.
 */
internal fun SimpleV1AdvertisedLayer.toRoutingLayer(): MessageLayer =
    when (this) {
        SimpleV1AdvertisedLayer.URGENT -> MessageLayer.U
        SimpleV1AdvertisedLayer.NODE_SERVER -> MessageLayer.N
        SimpleV1AdvertisedLayer.PASSIVE -> MessageLayer.P
        SimpleV1AdvertisedLayer.DIRECT -> MessageLayer.D
    }
