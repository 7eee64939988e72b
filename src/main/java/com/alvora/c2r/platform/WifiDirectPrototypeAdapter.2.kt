package com.alvora.c2r.platform

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Looper
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WifiDirectPrototypeAdapter(
    appContext: Context,
    identity: AndroidNodeIdentity,
    opsRepository: PrototypeOpsRepository,
) : MeshRuntimeAdapter {
    internal val appContext: Context = appContext.applicationContext
    internal val identity: AndroidNodeIdentity = identity
    private val opsRepository: PrototypeOpsRepository = opsRepository
    internal var scope: CoroutineScope? = null
    private val lifecycleMutex = Mutex()
    private val lock = Any()

    @Volatile
    internal var localLabel: String = identity.defaultLabel()

    @Volatile
    internal var localMetadata: PrototypeNodeMetadata = identity.defaultMetadata(localLabel)

    private var eventSink: ((com.alvora.c2r.runtime.MeshRuntimeEvent) -> Unit)? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var currentGeneration: Long = 0L
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var advertisedLocalService: WifiP2pDnsSdServiceInfo? = null
    private var lastDiscoveryRequestAtEpochMillis: Long = 0L
    @Volatile
    private var localRecordInventoryVersion: String? = null
    @Volatile
    private var localTopologyRevision: Long = 0L

    // Listener for Wi-Fi Direct calls whose outcome is not needed.
    private object IgnoreActionListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {}

        override fun onFailure(reason: Int) {}
    }

    override suspend fun start(
        generation: Long,
        eventSink: (com.alvora.c2r.runtime.MeshRuntimeEvent) -> Unit,
    ) {
        // The whole start runs under lifecycleMutex, so overlapping start calls cannot interleave
        // their generation, socket or scope setup.
        lifecycleMutex.withLock {
            currentGeneration = generation
            this.eventSink = eventSink
            // State is reset before the feature and permission checks, so a start that throws
            // still leaves the node reset, showing port 45779 and a "Starting" status.
            PrototypeMeshState.resetForNode(
                identity.nodeId,
                localLabel,
                45779,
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
            // The channel is bound to the main looper, so its callbacks are delivered on the main
            // thread; a null channel aborts start.
            val p2pChannel = withContext(Dispatchers.Main.immediate) {
                p2pManager.initialize(appContext, Looper.getMainLooper(), null)
            } ?: error("Wi-Fi Direct channel could not be initialized")
            manager = p2pManager
            channel = p2pChannel

            // reuseAddress is set before bind, where it takes effect, so a restart can bind port
            // 45779 again while the previous socket lingers.
            serverSocket = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(45779))
            }
            // SupervisorJob keeps a failure in the accept loop from cancelling the discovery
            // refresh loop in the same scope.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            acceptJob = scope?.launch {
                acceptLoop()
            }
            localRecordInventoryVersion = opsRepository.inventoryVersion()
            // The topology revision restarts at zero on every start.
            localTopologyRevision = 0L
            refreshSimpleV1AdvertisementDecision()

            withContext(Dispatchers.Main.immediate) {
                registerReceiver()
                registerDnsSdListeners(p2pManager, p2pChannel)
                // Stale local services and requests from an earlier run are cleared first; the
                // results are ignored, so a failed clear does not block start.
                p2pManager.clearLocalServices(p2pChannel, IgnoreActionListener)
                p2pManager.clearServiceRequests(p2pChannel, IgnoreActionListener)
                val localServiceInfo = localServiceInfo()
                advertisedLocalService = localServiceInfo
                awaitWifiAction("add local C2R service") { listener ->
                    p2pManager.addLocalService(p2pChannel, localServiceInfo, listener)
                }
                val request = WifiP2pDnsSdServiceRequest.newInstance()
                serviceRequest = request
                awaitWifiAction("add C2R service request") { listener ->
                    p2pManager.addServiceRequest(p2pChannel, request, listener)
                }
                awaitWifiAction("discover C2R services") { listener ->
                    lastDiscoveryRequestAtEpochMillis = System.currentTimeMillis()
                    p2pManager.discoverServices(p2pChannel, listener)
                }
                requestPeersWithPermission(p2pManager, p2pChannel)
            }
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

}
