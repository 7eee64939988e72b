/*
 * Hosts the running mesh inside an Android foreground service. onCreate builds the identity,
 * stores, coordinator, Wi-Fi Direct adapter, runtime controller and server courier once, then
 * launches a start-up job. A second coroutine waits for that job and then runs the queued command
 * lambdas one at a time, so the queued work of each action runs in arrival order and only after
 * start-up. A third coroutine republishes every runtime state to MeshServiceState and refreshes
 * the ongoing notification. The start action also enters the foreground and launches the courier
 * loop, and most commands stop the service afterwards if the runtime is STOPPED or FAILED.
 */
package com.alvora.c2r.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.data.local.openSimpleV1OperationalStore
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.platform.simplev1.SimpleV1ServerMailboxClient
import com.alvora.c2r.runtime.MeshRuntimeController
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.runtime.MeshRuntimeSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the mesh: builds the node's collaborators once, handles every MeshServiceController command
 * and keeps the foreground notification in step with the runtime's phase.
 */
class MeshForegroundService : Service() {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings, and
     * Dispatchers.Default keeps commands and the courier off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only in onCreate; reading any of these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var opsRepository: PrototypeOpsRepository
    internal lateinit var fieldTestUploadClient: PrototypeFieldTestUploadClient
    internal lateinit var simpleV1ExitRoutes: SimpleV1ExitRouteController
    private lateinit var coordinator: SimpleV1PlatformCoordinator
    private lateinit var adapter: WifiDirectPrototypeAdapter
    private lateinit var runtime: MeshRuntimeController
    private lateinit var courier: SimpleV1ServerCourier
    private lateinit var identity: AndroidNodeIdentity
    private val localNodeId: NodeId get() = identity.nodeId
    /**
     * The start-up job; the command loop joins it before taking the first command.
     */
    private lateinit var ready: Job
    /**
     * Kept so that a repeated start or a stop can cancel the running courier loop.
     */
    private var courierJob: Job? = null
    /**
     * Unlimited capacity, so trySend from onStartCommand never fails for lack of room.
     */
    private val commands = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    /**
     * The last route revision applied by a metadata update; -1 makes the first update count,
     * unless its revision is also -1.
     */
    private var lastRouteRevision = -1L
    private val notificationLock = Any()

    /**
     * A null binder means clients cannot bind; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both channels are created before anything can post to them; creating an existing channel
        // again only updates its name and description.
        val manager = checkNotNull(getSystemService(NotificationManager::class.java))
        manager.createNotificationChannel(
            NotificationChannel(MESH_CHANNEL_ID, getString(R.string.mesh_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.mesh_channel_description) },
        )
        manager.createNotificationChannel(
            NotificationChannel(MESSAGE_CHANNEL_ID, getString(R.string.message_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = getString(R.string.message_channel_description) },
        )
        // Read once per service creation, so a changed server setting applies only to a newly
        // created service.
        val serverBaseUrl = serverBaseUrl(this)
        // The identity is loaded first because the repository, routes, coordinator, adapter and
        // courier all take the node id.
        identity = AndroidNodeIdentityStore(this).getOrCreate()
        opsRepository = PrototypeOpsRepository(openPrototypeOpsDatabase(this), localNodeId.value, identity.defaultLabel())
        fieldTestUploadClient = PrototypeFieldTestUploadClient(endpoint = serverBaseUrl + FIELD_TEST_UPLOAD_PATH)
        val authority = openSimpleV1OperationalStore(this, WallClock)
        simpleV1ExitRoutes = SimpleV1ExitRouteController(localNodeId)
        coordinator = SimpleV1PlatformCoordinator(authority, localNodeId, WallClock, ServiceRouteResolver(WallClock, this))
        adapter = WifiDirectPrototypeAdapter(
            this, identity, opsRepository, coordinator, simpleV1ExitRoutes,
            IncomingMessageNotifier(this), RescueMissionNotifier(this),
            gatewaySyncUrl = serverBaseUrl + GATEWAY_SYNC_PATH,
        )
        // The runtime controller drives the adapter as its only transport.
        runtime = MeshRuntimeController(listOf(adapter))
        // The mailbox client's second argument is a fresh random value on each service creation.
        courier = SimpleV1ServerCourier(
            SimpleV1ServerMailboxClient(localNodeId, "b-${UUID.randomUUID()}", endpoint = serverBaseUrl + MAILBOX_PATH),
            coordinator, simpleV1ExitRoutes, localNodeId,
        )
        // The legacy cutover finishes before the first state refresh and projections. join also
        // returns if this job fails, so queued commands still run afterwards.
        ready = scope.launch {
            SimpleV1LegacyCutover.ensureComplete(this@MeshForegroundService, localNodeId.value, authority)
            opsRepository.refreshState()
            coordinator.publishUiProjection(OnCreatePeerLabel)
            coordinator.publishMissionProjection()
        }
        scope.launch {
            ready.join()
            // The loop suspends while the channel is empty, and each command runs to completion
            // before the next is taken.
            for (command in commands) command()
        }
        scope.launch {
            // Each state is published for the UI before the notification is refreshed.
            runtime.state.collect { state ->
                MeshServiceState.publish(state)
                // Re-checked under the lock that stop takes, so a late update cannot post the
                // notification again after stop removed it.
                synchronized(notificationLock) {
                    if (runtime.state.value.phase.ownsOrMayOwnResources) manager.notify(MESH_NOTIFICATION_ID, meshNotification(state))
                }
            }
        }
    }

    /**
     * Runs on the main thread, so each branch only posts state or queues work. A null intent is
     * ignored without stopping the service, and START_NOT_STICKY means the service is not
     * recreated after the process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = intent ?: return START_NOT_STICKY
        when (command.action) {
            MESH_SERVICE_ACTION_START -> {
                // The foreground is entered here, before the queued start, using the state
                // MeshServiceState last published, since the queue may still be waiting on
                // start-up.
                ServiceCompat.startForeground(
                    this, MESH_NOTIFICATION_ID, meshNotification(MeshServiceState.snapshot.value),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                )
                // There is no idle check after start, so the service stays up even if
                // runtime.start leaves the phase STOPPED or FAILED.
                handle(startId, stopWhenIdle = false) {
                    runtime.start()
                    startCourier()
                }
            }
            MESH_SERVICE_ACTION_STOP -> handle(startId) {
                // The courier loop and the courier stop before the runtime does.
                courierJob?.cancel()
                courier.stop()
                // The notification is removed under notificationLock only on STOPPED; handle's
                // idle check then stops the service for STOPPED or FAILED.
                if (runtime.stop().phase == MeshRuntimePhase.STOPPED) {
                    synchronized(notificationLock) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
                }
            }
            // A missing target extra passes null as the target; a Rejected result becomes a
            // failure through orFail.
            MESH_SERVICE_ACTION_SEND_MESSAGE -> handle(startId) {
                adapter.sendRecord(
                    PrototypeRecordKind.TEXT, command.message(),
                    command.getStringExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID),
                ).orFail()
            }
            MESH_SERVICE_ACTION_SEND_SERVER_MESSAGE -> handle(startId) {
                // Server text, SOS and resource records are sent with no target peer.
                adapter.sendRecord(PrototypeRecordKind.SERVER_TEXT, command.message(), null).orFail()
            }
            MESH_SERVICE_ACTION_SEND_SOS -> handle(startId) { adapter.sendRecord(PrototypeRecordKind.SOS, command.message(), null).orFail() }
            MESH_SERVICE_ACTION_SEND_RESOURCE -> handle(startId) {
                adapter.sendRecord(PrototypeRecordKind.RESOURCE, command.message(), null).orFail()
            }
            MESH_SERVICE_ACTION_FIELD_TEST_CHECKPOINT -> handle(startId) { opsRepository.recordFieldCheckpoint(command.message()) }
            MESH_SERVICE_ACTION_SET_FIELD_TEST_MODE -> handle(startId) {
                adapter.setFieldTestMode(command.getBooleanExtra(MESH_SERVICE_EXTRA_FIELD_TEST_ENABLED, false))
            }
            MESH_SERVICE_ACTION_START_FIELD_TEST -> handle(startId) {
                adapter.startFieldTest(
                    command.getStringExtra(MESH_SERVICE_EXTRA_FIELD_TEST_PATH).orEmpty(),
                    command.getStringExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID).orEmpty(),
                )
            }
            MESH_SERVICE_ACTION_STOP_FIELD_TEST -> handle(startId) { adapter.stopFieldTest() }
            MESH_SERVICE_ACTION_PREPARE_GATEWAY_BATCH -> handle(startId) { opsRepository.prepareGatewayBatch() }
            // Not wrapped in handle: the uploading flag is shown at once from the main thread, and
            // uploadFieldTestData runs in queue order with startId, without handle's failure
            // reporting or idle check.
            MESH_SERVICE_ACTION_UPLOAD_FIELD_TEST_DATA -> {
                PrototypeMeshState.updateFieldDataStatus(
                    PrototypeMeshState.snapshot.value.fieldData.copy(uploading = true, lastError = null),
                )
                commands.trySend { uploadFieldTestData(startId) }
            }
            MESH_SERVICE_ACTION_CLEAR_FIELD_TEST_DATA -> handle(startId) { opsRepository.clearFieldTestData() }
            // Marks the thread read, republishes the UI projection, and cancels the peer's message
            // notification, whose id comes from the same per-peer policy used when posting it.
            MESH_SERVICE_ACTION_MARK_THREAD_READ -> handle(startId) {
                val peer = command.getStringExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID).orEmpty()
                coordinator.markThreadRead(NodeId(peer))
                coordinator.publishUiProjection(ThreadReadPeerLabel)
                checkNotNull(getSystemService(NotificationManager::class.java))
                    .cancel(IncomingMessageNotificationPolicy.notificationIdForPeer(peer))
            }
            MESH_SERVICE_ACTION_REFRESH_PEERS -> handle(startId) { adapter.refreshPeerDiscovery("manual") }
            // A missing or unknown status code matches no entry and changes nothing.
            MESH_SERVICE_ACTION_UPDATE_RESCUE_MISSION -> handle(startId) {
                val code = command.getStringExtra(MESH_SERVICE_EXTRA_MISSION_STATUS)
                PrototypeMissionLifecycleStatus.entries.firstOrNull { it.persistedCode == code }
                    ?.let { adapter.updateRescueMissionLifecycle(it) }
            }
            MESH_SERVICE_ACTION_UPDATE_NODE_METADATA -> handle(startId) {
                // Absent extras stay null where the field allows it. hasExtra guards the gradient
                // because getIntExtra cannot signal absence, and a missing role falls back to the
                // default route snapshot's role. The comma-joined route drops blank parts, so a,,b
                // gives [a, b].
                val metadata = PrototypeNodeMetadata(
                    displayName = command.getStringExtra(MESH_SERVICE_EXTRA_DISPLAY_NAME).orEmpty(),
                    roleCode = command.getStringExtra(MESH_SERVICE_EXTRA_ROLE_CODE) ?: PrototypeNodeRouteSnapshot().roleCode,
                    gradient = if (command.hasExtra(MESH_SERVICE_EXTRA_GRADIENT)) {
                        command.getIntExtra(MESH_SERVICE_EXTRA_GRADIENT, 0)
                    } else {
                        null
                    },
                    routeToGateway = command.getStringExtra(MESH_SERVICE_EXTRA_ROUTE_TO_GATEWAY).orEmpty()
                        .split(',').filter { it.isNotBlank() },
                    serverHelloOk = command.getBooleanExtra(MESH_SERVICE_EXTRA_SERVER_HELLO_OK, false),
                    rescueCodeAccepted = command.getBooleanExtra(MESH_SERVICE_EXTRA_RESCUE_CODE_ACCEPTED, false),
                    latitude = command.optionalDoubleExtra(MESH_SERVICE_EXTRA_LATITUDE),
                    longitude = command.optionalDoubleExtra(MESH_SERVICE_EXTRA_LONGITUDE),
                    headingDegrees = command.optionalFloatExtra(MESH_SERVICE_EXTRA_HEADING_DEGREES),
                )
                adapter.updateNodeMetadata(metadata)
                // The metadata is always applied, but refreshOutboundDemand runs only when the
                // derived route revision differs from the last one applied.
                val routeRevision = metadata.toRouteSnapshot().routeRevision()
                if (routeRevision != lastRouteRevision) {
                    lastRouteRevision = routeRevision
                    adapter.refreshOutboundDemand()
                }
            }
            else -> stopServiceIfMeshIdle(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Cancels every coroutine of the scope, then closes the ops repository.
     */
    override fun onDestroy() {
        scope.cancel()
        opsRepository.close()
        super.onDestroy()
    }

    /**
     * Queues one command: commands run one at a time, in the order they came, once start-up has
     * finished. A failure is shown as the mesh's last error.
     */
    private fun handle(startId: Int, stopWhenIdle: Boolean = true, block: suspend () -> Unit) {
        // A failure keeps the current status text and records its message cut to 160 characters;
        // the idle check runs after success and failure alike.
        commands.trySend {
            runCatching { block() }.onFailure { failure ->
                PrototypeMeshState.updateStatus(PrototypeMeshState.snapshot.value.status, failure.message?.take(160))
            }
            if (stopWhenIdle) stopServiceIfMeshIdle(startId)
        }
    }

    /** A refused send is shown like any other failure. */
    private fun PrototypeSendResult.orFail() {
        // error throws an IllegalStateException carrying the reason, which handle records.
        if (this is PrototypeSendResult.Rejected) error(reason)
    }

    private fun Intent.message(): String = getStringExtra(MESH_SERVICE_EXTRA_MESSAGE).orEmpty()

    /** Reads the runtime's own state: MeshServiceState follows it a moment later. */
    internal fun stopServiceIfMeshIdle(startId: Int) {
        // stopSelf(startId) does nothing if a newer start request has arrived since, so a later
        // command keeps the service alive.
        val phase = runtime.state.value.phase
        if (phase == MeshRuntimePhase.STOPPED || phase == MeshRuntimePhase.FAILED) stopSelf(startId)
    }

    /**
     * Falls back to unknown when the package info or its version name cannot be read.
     */
    internal fun installedVersionName(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "unknown"

    internal fun showIncomingMessageNotification(record: SimpleV1Record) {
        val peer = record.originNodeId.value
        // The unread count comes from the last published mesh snapshot and defaults to 1 when the
        // peer has no entry; the body is the payload decoded as UTF-8.
        val copy = IncomingMessageNotificationPolicy.copyFor(
            authorLabel = CourierPeerLabel(record.originNodeId),
            body = record.canonicalPayload.copyBytes().toString(Charsets.UTF_8),
            unreadCount = PrototypeMeshState.snapshot.value.unreadTextByPeerNodeId[peer] ?: 1,
        )
        // There is one notification id per peer, so a newer message from the same peer replaces
        // the earlier one; a tap opens the app and dismisses the notification.
        notify(
            IncomingMessageNotificationPolicy.notificationIdForPeer(peer),
            NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_message_notification)
                .setContentTitle(copy.title)
                .setContentText(copy.body)
                .setNumber(copy.unreadCount)
                .setContentIntent(openAppIntent())
                .setAutoCancel(true)
                .build(),
        )
    }

    internal fun showRescueMissionNotification(snapshot: PrototypeRescueMissionSnapshot) {
        // Uses a fixed id on the message channel, so each mission update replaces the previous
        // mission notification; unlike message notifications, it is not auto-cancelled.
        notify(
            MISSION_NOTIFICATION_ID,
            NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_message_notification)
                .setContentTitle(snapshot.title)
                .setContentText("${snapshot.status}: %.5f, %.5f".format(snapshot.targetLatitude, snapshot.targetLongitude))
                .setContentIntent(openAppIntent())
                .build(),
        )
    }

    private fun notify(id: Int, notification: Notification) {
        checkNotNull(getSystemService(NotificationManager::class.java)).notify(id, notification)
    }

    /**
     * Null when the package has no launch intent, which leaves the notification without a tap
     * action.
     */
    private fun openAppIntent(): PendingIntent? =
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE)
        }

    private fun meshNotification(state: MeshRuntimeSnapshot): Notification {
        // The title and text fall back to the policy's fallback strings if a resource lookup
        // throws.
        val copy = MeshNotificationPolicy.copyFor(state)
        // The notification's stop action sends MESH_SERVICE_ACTION_STOP straight back to this
        // service's onStartCommand.
        val stop = PendingIntent.getService(
            this, 0,
            Intent(this, MeshForegroundService::class.java).setAction(MESH_SERVICE_ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, MESH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle(runCatching { getString(copy.titleResourceId) }.getOrDefault(copy.titleFallback))
            .setContentText(runCatching { getString(copy.textResourceId) }.getOrDefault(copy.textFallback))
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .addAction(0, getString(R.string.mesh_stop_action), stop)
            .build()
    }

    /** The courier runs the gateway's mailbox cycle every few seconds while the mesh runs. */
    private fun startCourier() {
        // Cancelling any earlier loop first leaves only one courier loop, even after repeated
        // starts.
        courierJob?.cancel()
        courierJob = scope.launch {
            while (isActive) {
                // A tick that throws is skipped and retried after the interval. Only records newly
                // committed for this node with a user-message type raise a notification.
                runCatching { courier.tick() }.getOrNull()?.let { result ->
                    result.newlyCommittedInboundRecords
                        .filter { it.finalDestination == OperationalEndpoint.Node(localNodeId) }
                        .filter { it.recordType in USER_MESSAGE_TYPES }
                        .forEach(::showIncomingMessageNotification)
                    // Projections are republished only when the tick reports a change; outbound
                    // demand is refreshed after every tick that returned a result.
                    if (result.changed) coordinator.publishUiProjection(CourierPeerLabel)
                    if (result.missionProjectionChanged) {
                        coordinator.publishMissionProjection()
                        coordinator.activeMissionSnapshot()?.let(::showRescueMissionNotification)
                    }
                    adapter.refreshOutboundDemand()
                }
                // The delay starts after each tick finishes, so slow ticks stretch the period
                // beyond 5 s.
                delay(COURIER_INTERVAL_MILLIS)
            }
        }
    }

    companion object {
        /** SharedPreferences file and key of the one setting that points every server endpoint. */
        const val SERVER_SETTINGS = "alvora_c2r_server"
        const val KEY_SERVER_BASE_URL = "server_base_url"
        const val DEFAULT_SERVER_BASE_URL = "http://203.0.113.10"
        const val MAILBOX_PATH = "/alvora_gateway/api/simple_v1_sync.php"
        const val FIELD_TEST_UPLOAD_PATH = "/alvora_field_test/api/upload.php"
        const val GATEWAY_SYNC_PATH = "/alvora_gateway/api/sync.php"
        private const val MESH_CHANNEL_ID = "alvora_c2r_mesh"
        private const val MESSAGE_CHANNEL_ID = "alvora_c2r_messages"
        /**
         * Fixed ids: 1 for the ongoing mesh notification and 2 for missions; message notifications
         * take per-peer ids from IncomingMessageNotificationPolicy.
         */
        private const val MESH_NOTIFICATION_ID = 1
        private const val MISSION_NOTIFICATION_ID = 2
        private const val COURIER_INTERVAL_MILLIS = 5_000L

        /**
         * Trailing slashes are trimmed, so the paths above, which each start with a slash, join
         * without doubling it; with no stored value, the default base is used.
         */
        fun serverBaseUrl(context: Context): String =
            context.getSharedPreferences(SERVER_SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_BASE_URL, null)?.trimEnd('/') ?: DEFAULT_SERVER_BASE_URL
    }
}
