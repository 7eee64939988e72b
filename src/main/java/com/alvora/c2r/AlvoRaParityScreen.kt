/*
 * Renders the mesh app's one screen: a bottom bar picks a tab for each AlvoRaTab entry, and each
 * tab composable reads the mesh and runtime snapshots collected from PrototypeMeshState and
 * MeshServiceState and sends its commands through MeshServiceController. Connectivity and device
 * telemetry live in local state, fed by platform callbacks that DisposableEffects register and
 * release. Starting the mesh always passes through a runtime-permission request, and while the
 * runtime is RUNNING, profile and position changes are pushed to the service as node metadata.
 * Profile values arrive as parameters and leave through callbacks, and all copy is looked up by
 * key through AlvoRaCopy.
 */
package com.alvora.c2r

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.alvora.c2r.platform.AlvoRaProfileSettingsStore
import com.alvora.c2r.platform.MeshOperation
import com.alvora.c2r.platform.MeshPermissionPolicy
import com.alvora.c2r.platform.MeshServiceController
import com.alvora.c2r.platform.MeshServiceState
import com.alvora.c2r.platform.MetricMeshMapProjection
import com.alvora.c2r.platform.PrototypeMeshSnapshot
import com.alvora.c2r.platform.PrototypeMeshState
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.runtime.MeshRuntimeSnapshot

/**
 * Theme ids offered as chips on the profile tab; the raw id is both the chip label and the value
 * handed to onThemeChange.
 */
private val THEME_IDS = listOf("dark", "soft_ledger", "light", "cb_blue_orange", "cb_contrast")

/** The screen's words in Thai ("th", the default) and English, keyed by copy key. */
internal object AlvoRaCopy {
    // English copy, which is also the fallback for any key the Thai map lacks; a key found in
    // neither map is shown as the key itself.
    private val english = mapOf(
        "overview" to "Overview", "map" to "Map", "messages" to "Messages", "peers" to "Peers",
        "profile" to "Profile", "field_test" to "Field test", "log" to "Log",
        "start_mesh" to "Start mesh", "stop_mesh" to "Stop mesh", "phase" to "Runtime",
        "internet" to "Internet", "message" to "Message", "send_sos" to "Send SOS",
        "send_resource" to "Send resource", "send_server" to "Send to command center",
        "mission" to "Rescue mission", "complete" to "Complete", "cancel" to "Cancel",
        "no_location" to "Waiting for this device's location", "target" to "Target",
        "threads" to "Threads", "unread" to "unread", "mark_read" to "Mark read",
        "refresh" to "Refresh peers", "no_peers" to "No peers yet", "language" to "Language",
        "theme" to "Theme", "rescue_code" to "Rescue code", "nickname" to "Nickname", "route" to "Route",
        "field_mode" to "Field-test mode", "path_direct" to "Direct", "path_server" to "Server ACK",
        "start_test" to "Start test", "stop_test" to "Stop test", "checkpoint" to "Checkpoint",
        "upload" to "Upload data", "clear" to "Clear data", "progress" to "Progress",
        "stored" to "Stored", "uploaded" to "Uploaded", "receipt" to "Receipt",
        "events" to "Last event", "failure" to "Failure", "operations" to "Operations", "field_events" to "field events",
        "prepare_batch" to "Prepare gateway batch", "location_waiting" to "Location: waiting",
        "location_ready" to "Location: ready", "compass_waiting" to "Compass: waiting",
        "compass_ready" to "Compass: ready",
    )
    // Thai copy, read for every language code except en.
    private val thai = mapOf(
        "overview" to "ภาพรวม", "map" to "แผนที่", "messages" to "ข้อความ", "peers" to "อุปกรณ์ใกล้เคียง",
        "profile" to "โปรไฟล์", "field_test" to "ทดสอบภาคสนาม", "log" to "บันทึก",
        "start_mesh" to "เริ่มเครือข่าย", "stop_mesh" to "หยุดเครือข่าย", "phase" to "สถานะระบบ",
        "internet" to "อินเทอร์เน็ต", "message" to "ข้อความ", "send_sos" to "ส่ง SOS",
        "send_resource" to "แจ้งทรัพยากร", "send_server" to "ส่งถึงศูนย์บัญชาการ",
        "mission" to "ภารกิจกู้ภัย", "complete" to "เสร็จสิ้น", "cancel" to "ยกเลิก",
        "no_location" to "กำลังรอตำแหน่งของอุปกรณ์นี้", "target" to "เป้าหมาย",
        "threads" to "บทสนทนา", "unread" to "ยังไม่อ่าน", "mark_read" to "ทำเครื่องหมายว่าอ่านแล้ว",
        "refresh" to "ค้นหาอุปกรณ์", "no_peers" to "ยังไม่พบอุปกรณ์", "language" to "ภาษา",
        "theme" to "ธีม", "rescue_code" to "รหัสกู้ภัย", "nickname" to "ชื่อเล่น", "route" to "เส้นทาง",
        "field_mode" to "โหมดทดสอบภาคสนาม", "path_direct" to "ตรง", "path_server" to "ยืนยันจากเซิร์ฟเวอร์",
        "start_test" to "เริ่มทดสอบ", "stop_test" to "หยุดทดสอบ", "checkpoint" to "บันทึกจุดตรวจ",
        "upload" to "อัปโหลดข้อมูล", "clear" to "ล้างข้อมูล", "progress" to "ความคืบหน้า",
        "stored" to "เก็บไว้", "uploaded" to "อัปโหลดแล้ว", "receipt" to "ใบรับ",
        "events" to "เหตุการณ์ล่าสุด", "failure" to "ข้อผิดพลาด", "operations" to "การดำเนินงาน",
        "field_events" to "เหตุการณ์ภาคสนาม",
        "prepare_batch" to "เตรียมชุดข้อมูลเกตเวย์", "location_waiting" to "ตำแหน่ง: กำลังรอ",
        "location_ready" to "ตำแหน่ง: พร้อม", "compass_waiting" to "เข็มทิศ: กำลังรอ",
        "compass_ready" to "เข็มทิศ: พร้อม",
    )

    // The lookup order is the chosen map, then English, then the key. Example: text("fr", "map")
    // reads the Thai map because only "en" selects English, and text("en", "zzz") returns "zzz".
    fun text(language: String, key: String): String =
        (if (language == "en") english else thai)[key] ?: english[key] ?: key
}

/**
 * Profile values are only read here; every edit goes out through its callback, so the chips and
 * fields change only when the caller passes the new value back in.
 */
@Composable
internal fun AlvoRaParityScreen(
    language: String,
    themeId: String,
    rescueCode: String,
    nickname: String,
    onLanguageChange: (String) -> Unit,
    onThemeChange: (String) -> Unit,
    onRescueCodeChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Both snapshots are collected as Compose state, so every publish, including those made by the
    // foreground service, recomposes the screen.
    val mesh by PrototypeMeshState.snapshot.collectAsState()
    val runtime by MeshServiceState.snapshot.collectAsState()
    // Kept with plain remember: after recreation the connectivity effect calls
    // updateConnectivitySnapshot again at once, while telemetry starts empty until the next fix
    // and sensor reading.
    val connectivity = remember { mutableStateOf(ConnectivitySnapshot()) }
    val telemetry = remember { mutableStateOf(DeviceTelemetrySnapshot()) }
    // Ordinal of the selected AlvoRaTab entry, saved across recreation; 0 selects the first entry.
    var tabIndex by rememberSaveable { mutableStateOf(0) }
    // Recreated on each recomposition, so it always looks up copy in the current language.
    val t: (String) -> String = { key -> AlvoRaCopy.text(language, key) }
    // Built once: the policy turns the SDK level and the three operations into the runtime
    // permissions to request, and the array is the form the multiple-permissions launcher takes.
    val permissions = remember {
        MeshPermissionPolicy.runtimePermissions(
            Build.VERSION.SDK_INT,
            setOf(
                MeshOperation.DISCOVER_WIFI_DIRECT_PEERS,
                MeshOperation.POST_MESSAGE_NOTIFICATIONS,
                MeshOperation.READ_PRECISE_LOCATION,
            ),
        ).toTypedArray()
    }
    // The mesh starts once the user has answered the permission request, whatever the answer:
    // the adapter reports a missing permission itself. Location is registered again after each
    // answer, which may have granted it.
    var permissionAnswers by remember { mutableStateOf(0) }
    // The launcher must be registered during composition; only the overview's start action
    // launches it.
    val startWithPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionAnswers++; MeshServiceController.start(context) }

    // Keyed on Unit, so the network callback is registered once while this screen is composed; the
    // returned ConnectivityDisposable is what runs when the screen leaves.
    DisposableEffect(Unit) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = manager?.let { ConnectivityCallback(it, connectivity) }
        if (manager != null && callback != null) {
            // A refused registration is swallowed so the screen still composes, and
            // updateConnectivitySnapshot runs directly so the internet line does not wait for the
            // first callback.
            runCatching { manager.registerDefaultNetworkCallback(callback) }
            updateConnectivitySnapshot(manager, connectivity)
            ConnectivityDisposable(this, manager, callback)
        } else {
            // Without a ConnectivityManager the snapshot keeps its defaults and there is nothing
            // to release.
            onDispose { }
        }
    }
    // Keyed on permissionAnswers, so each answer runs the previous effect's disposal and registers
    // fresh listeners after rechecking fine location.
    DisposableEffect(permissionAnswers) {
        val locationManager = context.getSystemService(LocationManager::class.java)
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val locationListener = DeviceLocationListener(telemetry)
        val sensorListener = DeviceSensorListener(telemetry)
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Written on every run, so a permission granted in the dialog shows without waiting for a
        // fix.
        telemetry.value = telemetry.value.copy(locationPermissionGranted = granted)
        if (granted && locationManager != null) {
            runCatching {
                // Asks GPS for fixes no more often than every 5 000 ms and only after 5 m of
                // movement; runCatching drops any exception and leaves the position unset.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, locationListener)
            }
        }
        // compassAvailable becomes true only when a rotation-vector sensor exists; without one the
        // sensor listener is never registered and the map uses heading 0.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensor ->
            telemetry.value = telemetry.value.copy(compassAvailable = true)
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        DeviceTelemetryDisposable(this, locationManager, locationListener, sensorManager, sensorListener)
    }
    // Node metadata follows the profile and the device's position while the mesh runs.
    val fix = telemetry.value
    // Every value sent is a key, so a change in any of them, including each new GPS fix or
    // heading, relaunches the effect and resends the whole metadata set; nothing is sent unless
    // the phase is RUNNING.
    LaunchedEffect(runtime.phase, nickname, rescueCode, fix.latitude, fix.longitude, fix.headingDegrees, mesh.localRoute) {
        if (runtime.phase == MeshRuntimePhase.RUNNING) {
            // Only rescueCode.isNotBlank() is passed, never the code itself, and the nickname goes
            // through sanitizeNickname first.
            MeshServiceController.updatePrototypeNodeMetadata(
                context, AlvoRaProfileSettingsStore.sanitizeNickname(nickname), mesh.localRoute.roleCode, mesh.localRoute.gradient,
                mesh.localRoute.routeToGateway, mesh.localRoute.serverHelloOk, rescueCode.isNotBlank(),
                fix.latitude, fix.longitude, fix.headingDegrees,
            )
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tabs are matched by ordinal, so reordering the AlvoRaTab entries changes which
                // tab a saved tabIndex restores.
                AlvoRaTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab.ordinal == tabIndex,
                        onClick = { tabIndex = tab.ordinal },
                        icon = { Icon(painterResource(tab.iconRes), contentDescription = null) },
                        label = { Text(t(tab.copyKey)) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(12.dp).fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // The selected tab's label doubles as the page heading.
            Text(t(AlvoRaTab.entries[tabIndex].copyKey))
            when (AlvoRaTab.entries[tabIndex]) {
                AlvoRaTab.OVERVIEW -> OverviewTab(mesh, runtime, connectivity.value, t) {
                    // The same ownsOrMayOwnResources test labels the button, so the label always
                    // names this action. Start always goes through the permission request, whose
                    // launcher callback starts the service; the request returns at once when every
                    // permission is already granted.
                    if (runtime.phase.ownsOrMayOwnResources) {
                        MeshServiceController.stop(context)
                    } else {
                        startWithPermissions.launch(permissions)
                    }
                }
                AlvoRaTab.MAP -> MapTab(mesh, telemetry.value, t)
                AlvoRaTab.MESSAGES -> MessagesTab(mesh, t)
                AlvoRaTab.PEERS -> PeersTab(mesh, t)
                AlvoRaTab.PROFILE -> {
                    Text(t("language"))
                    Row {
                        // Only th and en are offered, each labelled with the raw code.
                        listOf("th", "en").forEach { code ->
                            FilterChip(language == code, { onLanguageChange(code) }, { Text(code) })
                        }
                    }
                    Text(t("theme"))
                    FlowRow {
                        THEME_IDS.forEach { id -> FilterChip(themeId == id, { onThemeChange(id) }, { Text(id) }) }
                    }
                    OutlinedTextField(rescueCode, onRescueCodeChange, label = { Text(t("rescue_code")) })
                    OutlinedTextField(nickname, onNicknameChange, label = { Text(t("nickname")) })
                    Text("${mesh.nodeLabel} ${mesh.nodeId}")
                    // A null gradient prints as W-, and the gateway route is joined with " > ", so
                    // [a, b] gives a > b.
                    Text("${t("route")}: ${mesh.localRoute.roleCode} W${mesh.localRoute.gradient ?: "-"} " +
                        mesh.localRoute.routeToGateway.joinToString(" > "))
                }
                AlvoRaTab.FIELD_TEST -> FieldTestTab(mesh, t)
                AlvoRaTab.LOG -> LogTab(mesh, runtime, t)
            }
        }
    }
}

/**
 * Shows node and runtime status, the start/stop button, one draft shared by the three broadcast
 * sends, and controls for the active rescue mission.
 */
@Composable
private fun OverviewTab(
    mesh: PrototypeMeshSnapshot,
    runtime: MeshRuntimeSnapshot,
    connectivity: ConnectivitySnapshot,
    t: (String) -> String,
    onStartStop: () -> Unit,
) {
    val context = LocalContext.current
    // Plain remember: the draft is lost when the tab is left or the activity is recreated.
    var draft by remember { mutableStateOf("") }
    Text(mesh.status)
    Text("${t("phase")}: ${runtime.phase}")
    // The check mark needs validated internet; the transport label is shown either way.
    Text("${t("internet")}: ${if (connectivity.validatedInternet) "✓" else "-"} ${connectivity.transportLabel}")
    mesh.lastError?.let { Text(it) }
    Button(onClick = onStartStop) {
        Icon(painterResource(R.drawable.ic_start_mesh), contentDescription = null)
        Text(t(if (runtime.phase.ownsOrMayOwnResources) "stop_mesh" else "start_mesh"))
    }
    OutlinedTextField(draft, { draft = it }, label = { Text(t("message")) }, modifier = Modifier.fillMaxWidth())
    FlowRow {
        // Each send trims the draft, hands it to the service and clears it at once, without
        // waiting for the outcome; a refused send reaches the UI only through the service's
        // failure handling. All three buttons are disabled while the draft is blank.
        Button({ MeshServiceController.sendPrototypeSos(context, draft.trim()); draft = "" }, enabled = draft.isNotBlank()) {
            Icon(painterResource(R.drawable.ic_sos), contentDescription = null)
            Text(t("send_sos"))
        }
        OutlinedButton({ MeshServiceController.sendPrototypeResource(context, draft.trim()); draft = "" }, enabled = draft.isNotBlank()) {
            Icon(painterResource(R.drawable.ic_resource), contentDescription = null)
            Text(t("send_resource"))
        }
        OutlinedButton({ MeshServiceController.sendPrototypeServerMessage(context, draft.trim()); draft = "" }, enabled = draft.isNotBlank()) {
            Text(t("send_server"))
        }
    }
    mesh.activeRescueMission?.let { mission ->
        Text("${t("mission")}: ${mission.title} (${mission.status})")
        // Five decimals of a degree is about one meter of latitude.
        Text("${t("target")}: %.5f, %.5f".format(mission.targetLatitude, mission.targetLongitude))
        Row {
            // Neither call passes the mission or its id.
            Button({ MeshServiceController.completeRescueMission(context) }) { Text(t("complete")) }
            OutlinedButton({ MeshServiceController.cancelRescueMission(context) }) { Text(t("cancel")) }
        }
    }
}

/**
 * Plots peers and the mission target around this device on a heading-up canvas, then lists each
 * point with its distance and bearing.
 */
@Composable
private fun MapTab(mesh: PrototypeMeshSnapshot, telemetry: DeviceTelemetrySnapshot, t: (String) -> String) {
    Text(t(telemetry.locationStatusKey))
    Text(t(telemetry.compassStatusKey))
    val originLatitude = telemetry.latitude
    val originLongitude = telemetry.longitude
    // Without this device's own fix nothing can be projected, so the tab ends after the status
    // lines.
    if (originLatitude == null || originLongitude == null) {
        Text(t("no_location"))
        return
    }
    // A missing heading counts as 0, so the plot is not rotated.
    val heading = telemetry.headingDegrees ?: 0f
    // Each point: label, colour, position right of and ahead of the device in meters.
    val points = mesh.peers.mapNotNull { peer ->
        val latitude = peer.latitude ?: return@mapNotNull null
        val longitude = peer.longitude ?: return@mapNotNull null
        val offset = MetricMeshMapProjection.offsetMeters(originLatitude, originLongitude, latitude, longitude)
        // The distance in the label is rounded to whole meters, so 123.6 gives 124 m; peers are
        // drawn blue and the mission target red.
        Triple(peer.label + " %.0f m".format(offset.distanceMeters), Color(0xFF1565C0), offset)
    } + listOfNotNull(
        mesh.activeRescueMission?.let { mission ->
            val offset = MetricMeshMapProjection.offsetMeters(
                originLatitude, originLongitude, mission.targetLatitude, mission.targetLongitude,
            )
            Triple(t("target") + " %.0f m".format(offset.distanceMeters), Color(0xFFC62828), offset)
        },
    )
    // The scale range is the distance of the farthest point, but at least 50 m, which keeps nearby
    // points off the edge and gives an empty list a finite scale. Example: points at 20 m and 30 m
    // give 50; one at 400 m gives 400.
    val maxDistance = (points.maxOfOrNull { it.third.distanceMeters } ?: 0.0).coerceAtLeast(50.0)
    Canvas(Modifier.fillMaxWidth().height(240.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Pixels per meter are 90 % of half the shorter side, divided by maxDistance. Example: a
        // 1000 by 600 px canvas at the 50 m floor gives 0.9 × 300 / 50 = 5.4 px per meter.
        val scale = (minOf(size.width, size.height) / 2f * 0.9f) / maxDistance.toFloat()
        drawCircle(Color(0xFF2E7D32), radius = 8f, center = center)
        points.forEach { (_, color, offset) ->
            val headingUp = MetricMeshMapProjection.headingUp(offset.eastMeters, offset.northMeters, heading)
            // Forward is subtracted from y because canvas y grows downward, so points ahead of the
            // device plot above the center.
            drawCircle(
                color,
                radius = 10f,
                center = Offset(
                    center.x + headingUp.rightMeters.toFloat() * scale,
                    center.y - headingUp.forwardMeters.toFloat() * scale,
                ),
            )
        }
    }
    // toInt truncates the bearing, so 359.7 shows as 359°.
    points.forEach { (label, _, offset) -> Text("$label  ${offset.bearingDegrees.toInt()}°") }
}

/**
 * Builds one thread per peer and shows the chosen thread with a reply box.
 */
@Composable
private fun MessagesTab(mesh: PrototypeMeshSnapshot, t: (String) -> String) {
    val context = LocalContext.current
    // Saved across recreation; while it is null, only the thread list is drawn.
    var selectedPeer by rememberSaveable { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    // Messages without a peer are left out. groupBy keeps first-seen peer order and each peer's
    // message order, so last is the newest message only if mesh.messages runs oldest first. The
    // title is the latest non-blank peer label, or else the node id. Peers with no messages follow
    // as empty threads, with their role code as meta and no unread count, so a conversation can
    // start with any listed peer.
    val threads = mesh.messages.filter { it.peerNodeId != null }.groupBy { it.peerNodeId!! }.map { (peer, messages) ->
        val last = messages.last()
        ThreadSummary(
            threadId = peer,
            title = messages.lastOrNull { it.peerLabel.isNotBlank() }?.peerLabel ?: peer,
            kind = last.kind,
            preview = last.body,
            meta = last.deliveryState.orEmpty(),
            unreadCount = mesh.unreadTextByPeerNodeId[peer] ?: 0,
        )
    } + mesh.peers.filter { peer -> mesh.messages.none { it.peerNodeId == peer.nodeId } }.map { peer ->
        ThreadSummary(peer.nodeId, peer.label, "TEXT", "", peer.roleCode, 0)
    }
    Text(t("threads"))
    // Selecting a thread sends a mark-read command only when the thread has unread messages.
    threads.forEach { thread ->
        FilterChip(
            selected = thread.threadId == selectedPeer,
            onClick = {
                selectedPeer = thread.threadId
                if (thread.unreadCount > 0) MeshServiceController.markPrototypeThreadRead(context, thread.threadId)
            },
            label = {
                Text(
                    "${thread.title}: ${thread.preview} ${thread.meta}" +
                        if (thread.unreadCount > 0) " (${thread.unreadCount} ${t("unread")})" else "",
                )
            },
        )
    }
    val peer = selectedPeer ?: return
    // Direction is compared by enum name: only OUTBOUND gets the outgoing arrow, and every other
    // value gets the incoming one.
    mesh.messages.filter { it.peerNodeId == peer }.forEach { message ->
        Text("${if (message.direction.name == "OUTBOUND") "→" else "←"} ${message.body} ${message.deliveryState.orEmpty()}")
    }
    Row {
        OutlinedTextField(draft, { draft = it }, label = { Text(t("message")) }, modifier = Modifier.weight(1f))
        // Sends the trimmed draft to the selected peer's node id and clears the draft at once.
        Button(
            onClick = {
                MeshServiceController.sendPrototypeMessage(context, draft.trim(), peer)
                draft = ""
            },
            enabled = draft.isNotBlank(),
            content = ComposableSingletonsMainActivityKt.upArrowLabel,
        )
    }
}

/**
 * Lists discovered peers with their role, gradient, link state and signal, under a manual
 * rediscovery button.
 */
@Composable
private fun PeersTab(mesh: PrototypeMeshSnapshot, t: (String) -> String) {
    val context = LocalContext.current
    // Only queues a rediscovery in the service; the list changes when the mesh snapshot next
    // publishes.
    Button({ MeshServiceController.refreshPrototypePeers(context) }) {
        Icon(painterResource(R.drawable.ic_refresh), contentDescription = null)
        Text(t("refresh"))
    }
    if (mesh.peers.isEmpty()) Text(t("no_peers"))
    mesh.peers.forEach { peer ->
        Row {
            // Any role code containing gateway gets the gateway icon; every other role gets the
            // public one.
            Icon(
                painterResource(if (peer.roleCode.contains("gateway")) R.drawable.ic_role_gateway_green else R.drawable.ic_role_public),
                contentDescription = null,
            )
            // The link state prefers connected over direct reach and otherwise shows the peer's
            // source; a null signal adds nothing. Example: a connected peer at -60 dBm ends with ·
            // connected · -60 dBm.
            Text(
                "${peer.label} · ${peer.roleCode} · W${peer.gradient ?: "-"} · " +
                    (if (peer.connected) "connected" else if (peer.directReachable) "direct" else peer.source) +
                    (peer.wifiSignalDbm?.let { " · $it dBm" } ?: ""),
            )
        }
    }
}

/**
 * Drives a field test: a mode switch, the choice of path and target, session commands, and the
 * stored and uploaded data counts.
 */
@Composable
private fun FieldTestTab(mesh: PrototypeMeshSnapshot, t: (String) -> String) {
    val context = LocalContext.current
    // Saved UI state; each toggle also sends the new mode to the service.
    var fieldMode by rememberSaveable { mutableStateOf(false) }
    // The path goes out as the literal string direct or server ack, and the service hands it to
    // the adapter as received.
    var path by rememberSaveable { mutableStateOf("direct") }
    var target by rememberSaveable { mutableStateOf("") }
    Row {
        Text(t("field_mode"))
        Switch(fieldMode, { fieldMode = it; MeshServiceController.setFieldTestMode(context, it) })
    }
    Row {
        FilterChip(path == "direct", { path = "direct" }, { Text(t("path_direct")) })
        FilterChip(path == "server ack", { path = "server ack" }, { Text(t("path_server")) })
    }
    OutlinedTextField(target, { target = it }, label = { Text(t("target")) }, modifier = Modifier.fillMaxWidth())
    FlowRow {
        // A peer chip writes that peer's node id into the target field, which can also be typed
        // into.
        mesh.peers.forEach { peer -> FilterChip(target == peer.nodeId, { target = peer.nodeId }, { Text(peer.label) }) }
    }
    FlowRow {
        // Start needs a non-blank target and sends it trimmed.
        Button({ MeshServiceController.startFieldTest(context, path, target.trim()) }, enabled = target.isNotBlank()) {
            Text(t("start_test"))
        }
        OutlinedButton({ MeshServiceController.stopFieldTest(context) }) { Text(t("stop_test")) }
        // The checkpoint's message is the current field-test status text.
        OutlinedButton({ MeshServiceController.recordFieldTestCheckpoint(context, mesh.fieldTest.status) }) { Text(t("checkpoint")) }
        OutlinedButton({ MeshServiceController.uploadFieldTestData(context) }) { Text(t("upload")) }
        OutlinedButton({ MeshServiceController.clearFieldTestData(context) }) { Text(t("clear")) }
    }
    val progress = mesh.fieldTest
    Text("${t("progress")}: ${progress.displayedProgress}/100 · ${progress.path} · ${progress.stage} · ${progress.status}")
    val data = mesh.fieldData
    // The counts read as sessions / events.
    Text("${t("stored")}: ${data.storedSessionCount} / ${data.storedEventCount}")
    Text("${t("uploaded")}: ${data.lastUploadedSessionCount} / ${data.lastUploadedEventCount} · ${t("receipt")}: ${data.lastReceiptId}")
    if (data.lastMessage.isNotBlank()) Text(data.lastMessage)
    data.lastError?.let { Text(it) }
}

@Composable
private fun LogTab(mesh: PrototypeMeshSnapshot, runtime: MeshRuntimeSnapshot, t: (String) -> String) {
    val context = LocalContext.current
    // The runtime phase, its generation number and the active adapters joined by commas.
    Text("${t("phase")}: ${runtime.phase} #${runtime.generation} ${runtime.activeAdapters.joinToString()}")
    runtime.lastEvent?.let { Text("${t("events")}: ${it.kind} ${it.detail.orEmpty()}") }
    runtime.lastFailure?.let { Text("${t("failure")}: ${it.kind} ${it.message}") }
    mesh.lastError?.let { Text(it) }
    val ops = mesh.operations
    // The gateway counts read pending/ready.
    Text(
        "${t("operations")}: queued ${ops.queuedCount} · sent ${ops.sentCount} · received ${ops.receivedCount} · " +
            "retry ${ops.retryCount} · failed ${ops.failedCount} · gateway ${ops.gatewayPendingCount}/${ops.gatewayReadyCount} · " +
            "${t("field_events")} ${ops.fieldEventCount}",
    )
    ops.lastGatewayBatch?.let { Text(it) }
    Spacer(Modifier.height(8.dp))
    // Only queues prepareGatewayBatch in the service.
    Button({ MeshServiceController.prepareGatewayBatch(context) }) {
        Icon(painterResource(R.drawable.ic_gateway), contentDescription = null)
        Text(t("prepare_batch"))
    }
}
