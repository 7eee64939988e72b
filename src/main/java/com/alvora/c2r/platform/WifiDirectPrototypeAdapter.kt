package com.alvora.c2r.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEvent
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class WifiDirectPrototypeAdapter(
    private val context: Context,
    private val identity: AndroidNodeIdentity,
    private val opsRepository: PrototypeOpsRepository,
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator,
    private val exitRoutes: SimpleV1ExitRouteController,
    private val onInboundTextStored: (SimpleV1Record) -> Unit = {},
    private val onInboundMissionStored: (PrototypeRescueMissionSnapshot) -> Unit = {},
) : MeshRuntimeAdapter {
    override val id: String = ADAPTER_ID

    // Holding the application context keeps this long-lived adapter from pinning an Activity in
    // memory.
    private val appContext = context.applicationContext
    // A coroutine Mutex can stay held across suspension points, which the plain monitor below
    // cannot.
    private val lifecycleMutex = Mutex()
    private val lock = Any()
    // Volatile makes each write visible to other threads, but a read-then-write on it is still not
    // atomic.
    @Volatile
    private var localLabel: String = "C2R-${identity.shortLabel}"
    private var scope: CoroutineScope? = null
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
    // LinkedHashMap and LinkedHashSet keep insertion order but are not thread-safe on their own.
    private val knownPeers = LinkedHashMap<String, KnownPeer>()
    private val discoveryIdentityIndex = WifiDirectDiscoveryIdentityIndex()
    private val peerSyncLedger = LinkedHashMap<String, PeerSyncLedger>()
    private val sockets = LinkedHashSet<Socket>()
    private val socketPeers = LinkedHashMap<Socket, String>()
    // A fresh boot id per process instance.
    private val simpleV1BootId = "b-${UUID.randomUUID()}"
    // Kotlin runs property initializers in declaration order, so the boot id and this counter must
    // stay declared above the call to initialSimpleV1Advertisement(); declared below it, they
    // would still hold null and 0 if that call read them.
    private var simpleV1AdvertisementGeneration = 1L
    @Volatile
    private var simpleV1Advertisement = initialSimpleV1Advertisement()
    private val remoteSimpleV1Advertisements = LinkedHashMap<String, SimpleV1Advertisement>()
    private val highestSimpleV1GenerationByBoot = LinkedHashMap<String, Long>()
    private val obsoleteSimpleV1Boots = LinkedHashMap<String, Long>()
    private var currentGeneration = 0L

    @Volatile private var localRecordInventoryVersion = "0-0"
    @Volatile private var localMetadata = PrototypeNodeMetadata()
    @Volatile private var localTopologyRevision = 0L
    private var connectingDeviceAddress: String? = null
    private var connectingToGroupOwner = false
    @Volatile private var gatewayLeaseEpoch = 1L
    @Volatile private var activeGoElection: ActiveGoElection? = null
    @Volatile private var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
    private var lastDiscoveryRequestAtEpochMillis = 0L
    @Volatile private var connectCooldownUntilEpochMillis = 0L
    private var lastDiscoveryFailureAtEpochMillis = 0L
    private var lastGroupInfo: WifiP2pInfo? = null
    private val simpleV1FieldTests = SimpleV1FieldTestQueue()
    private val simpleV1FieldTestEvidence =
        SimpleV1FieldTestOpsEvidenceSink(opsRepository)
    // These maps only hold read-only Map and Set values, so recording a new probe, ack or sequence
    // means storing a replacement value under the key, not changing the old one.
    private val pendingFieldProbeAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestProbeAckPayload>>()
    private val pendingFieldServerAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestServerAckPayload>>()
    private val sourceFieldTestProbes = ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    private val receivedFieldTestSequences = ConcurrentHashMap<String, Set<Int>>()
    private val receivedServerFieldTestProbes = ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    // A synchronized set still needs a manual synchronized block on the set itself while
    // iterating.
    private val serverUploadSessions = Collections.synchronizedSet(mutableSetOf<String>())
    @Volatile private var fieldTestReceiverEnabled = false
    @Volatile private var simpleV1SessionRunning = false
    private var fieldTestJob: Job? = null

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
        /**
         * The minimum spacing of 12 s stays below the 15 s refresh period, leaving 3 s of slack.
         */
        private const val DISCOVERY_REFRESH_MIN_INTERVAL_MILLIS = 12000L
        /**
         * Int rather than Long because java.net socket timeouts take an int of milliseconds; 45000
         * is 45 s.
         */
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
         * 15 is the top of the Wi-Fi P2P group owner intent range of 0 to 15, the strongest
         * request to become group owner.
         */
        private const val GROUP_OWNER_INTENT = 15
        private const val MAX_ADVERTISED_GRADIENT = 32
        private const val MAX_DIAGNOSTIC_LENGTH = 160
        private const val MAX_HELLO_PEER_HINTS = 4
        private const val MAX_PENDING_FLUSH = 24
        private const val MAX_SYNC_LEDGER_PEERS = 128
        private const val PASSIVE_PEER_TTL_MILLIS = 120000L
        const val PROTOTYPE_PORT = 45779
        private const val SERVICE_INSTANCE_PREFIX = "AlvoRaC2R-"
        private const val SERVICE_REG_TYPE = "_alvora._tcp"
        private const val SIMPLE_V1_BUSY_LEASE_MILLIS = 10000L
        /**
         * 0 is the bottom of the same range, the strongest preference to join as a client.
         */
        private const val SIMPLE_V1_REQUESTER_GROUP_OWNER_INTENT = 0
        private const val SIMPLE_V1_STALE_BOOT_TTL_MILLIS = 120000L
        private const val SIMPLE_V1_WORK_LEASE_MILLIS = 12000L
        private const val SYNC_SESSION_IDLE_TIMEOUT_MILLIS = 8000
        private const val TAG = "FloodMeshC2RMesh"
        /**
         * Keys and the app marker value carried in the DNS-SD TXT record.
         */
        private const val TXT_APP = "app"
        private const val TXT_APP_VALUE = "alvora_c2r"
        private const val TXT_DATA_VERSION = "data_version"
        private const val TXT_GO_ELECTION_KEY = "go_key"
        private const val TXT_GRADIENT = "gradient"
        private const val TXT_NAME = "name"
        private const val TXT_NODE_ID = "node_id"
        private const val TXT_PORT = "port"
        private const val TXT_ROLE = "role"
    }
}
