package com.alvora.c2r.platform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.WifiDirectRadioStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job sends the controller's Intent and lets the real service handle it (MeshServiceHost). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiDirectRadioStandIn::class])
class MeshForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val standIn = CommandCenterStandIn.start()
    private val host = MeshServiceHost(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the identity is only read when a test first needs it; it is the same stored
     * identity the service gets from AndroidNodeIdentityStore.
     */
    private val localNodeId by lazy { AndroidNodeIdentityStore(app).getOrCreate().nodeId.value }
    /**
     * Both getters read the shared snapshot on each access, which is what lets the await lambdas
     * see changes as they happen.
     */
    private val mesh get() = PrototypeMeshState.snapshot.value
    private val phase get() = MeshServiceState.snapshot.value.phase

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        app.getSharedPreferences(MeshForegroundService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(MeshForegroundService.KEY_SERVER_BASE_URL, standIn.baseUrl).commit()
    }

    @After
    fun tearDown() {
        // Only a mesh that is still running is stopped and waited for; the service instance is
        // destroyed either way.
        if (phase != MeshRuntimePhase.STOPPED) {
            MeshServiceController.stop(app)
            host.awaitUntil(30_000) { phase == MeshRuntimePhase.STOPPED }
        }
        host.destroy()
        runCatching { standIn.stop() }
    }

    /**
     * Turns a timed-out wait into an assertion failure whose message includes both snapshots at
     * that moment.
     */
    private fun await(timeoutMillis: Long = 30_000, what: String, done: () -> Boolean) = assertTrue(
        "timed out: $what; service=${MeshServiceState.snapshot.value}; mesh=$mesh",
        host.awaitUntil(timeoutMillis, done),
    )

    /** Sends a checkpoint and waits until it is stored, i.e. every command sent before it is handled. */
    private fun awaitHandled() {
        // The count is read before the checkpoint is sent, so the wait is for exactly one new
        // event.
        val events = mesh.operations.fieldEventCount
        MeshServiceController.recordFieldTestCheckpoint(app, "marker")
        await(what = "marker") { mesh.operations.fieldEventCount == events + 1 }
    }

    /**
     * Writes through the running service's ops repository, so it needs a started service;
     * checkNotNull fails early otherwise. The tests below expect an unfinished seed to leave 100
     * stored events and a finished one to upload 101.
     */
    private fun seedFieldTestSession(finished: Boolean) = runBlocking {
        checkNotNull(host.service).opsRepository.run {
            recordServerAckSet("s-1", "Server ACK", "peer-b", "sender", "ok")
            if (finished) finishFieldTestSession("s-1", "Server ACK", "peer-b", "sender", "completed")
        }
    }

    private fun startMesh() {
        MeshServiceController.start(app)
        // Start is asynchronous: the phase moves to RUNNING only once the service has handled the
        // Intent and the runtime has come up.
        await(what = "RUNNING") { phase == MeshRuntimePhase.RUNNING }
    }

    /**
     * The mesh's own notification is recognised as the one posted with actions, since the
     * foreground notification carries the stop action.
     */
    private fun meshNotification(): Notification? = notifications.allNotifications.firstOrNull { it.actions?.isNotEmpty() == true }

    @Test
    fun startRunsTheMeshInTheForegroundAndStopEndsItAndTheService() {
        startMesh()
        // The foreground notification must have exactly one action: the stop action, whose
        // PendingIntent carries MESH_SERVICE_ACTION_STOP.
        val foreground = checkNotNull(shadowOf(host.service).lastForegroundNotification)
        assertEquals(app.getString(R.string.mesh_stop_action), foreground.actions.single().title)
        assertEquals(MESH_SERVICE_ACTION_STOP, shadowOf(foreground.actions.single().actionIntent).savedIntent.action)

        MeshServiceController.stop(app)
        // The host destroys the service only after it stops itself with its latest start id, so a
        // null service means the stop completed.
        await(what = "stopped service") { phase == MeshRuntimePhase.STOPPED && host.service == null }
        assertNull(meshNotification())
    }

    @Test
    fun startRightAfterStopRunsTheMeshAgainInTheSameService() {
        startMesh()
        val service = host.service
        MeshServiceController.stop(app)
        MeshServiceController.start(app)
        // The stop's stopSelf is older than the start, so the service stays and handles what follows.
        awaitHandled()
        await(what = "running again") { phase == MeshRuntimePhase.RUNNING }
        // A stopSelf for an older start id does not count, so the host keeps and reuses the same
        // instance.
        assertSame(service, host.service)
    }

    @Test
    fun whileTheMeshIsOffACommandIsHandledAndTheServiceStopsItself() {
        // No start is sent: the host creates the service just for this command.
        MeshServiceController.refreshPrototypePeers(app)
        await(what = "stopped by self") { host.service?.let { shadowOf(it).isStoppedBySelf } == true }
        // The refused command still leaves a status text, and the phase stays STOPPED.
        assertEquals("Mesh is off; start mesh before refreshing peers", mesh.status)
        assertEquals(MeshRuntimePhase.STOPPED, phase)
    }

    @Test
    fun sendMessageQueuesATextForItsTargetThatACheckpointLeavesShownAndARefusedTargetIsShownAsTheLastError() {
        startMesh()
        MeshServiceController.sendPrototypeMessage(app, "hello bravo", "peer-b")
        // Both conditions are waited for together, so the text is in the list and counted as
        // queued before the checks below.
        await(what = "text queued") { mesh.messages.any { it.body == "hello bravo" } && mesh.operations.queuedCount == 1 }
        assertEquals("peer-b", mesh.messages.single { it.body == "hello bravo" }.peerNodeId)
        // The checkpoint's ops-repository figures leave the coordinator's messages and counts alone.
        awaitHandled()
        assertTrue(mesh.messages.any { it.body == "hello bravo" })
        assertEquals(1, mesh.operations.queuedCount)

        // The adapter turns an id it cannot build into Rejected; the service shows its reason.
        MeshServiceController.sendPrototypeMessage(app, "to nobody", "bad id!")
        // The refusal reason names the node id; the refused text is never added to the message
        // list.
        await(what = "rejection shown") { mesh.lastError?.contains("node id") == true }
        assertFalse(mesh.messages.any { it.body == "to nobody" })
    }

    @Test
    fun serverMessageSosAndResourceReachTheServerThroughTheCourierOnceThisNodeHoldsTheGatewayLease() {
        startMesh()
        // JSON string values print with their quotes, so trim('"') is needed before comparing with
        // the plain id.
        await(what = "lease") { standIn.leases().any { it["node_id"].toString().trim('"') == localNodeId } }
        MeshServiceController.sendPrototypeServerMessage(app, "status report from the field")
        MeshServiceController.sendPrototypeSos(app, "trapped under debris")
        MeshServiceController.sendPrototypeResource(app, "water for 20")
        // Runs the query again on each call, keeps only records this node uploaded, and sorts
        // their types so that upload order does not matter.
        val uploadedTypes = {
            standIn.records().filter { it["uploaded_by_node_id"].toString().trim('"') == localNodeId }
                .map { (it["item"] as JsonObject)["record_type"].toString().trim('"') }.sorted()
        }
        assertTrue(uploadedTypes().toString(), host.awaitUntil(40_000) { uploadedTypes().size == 3 })
        // The server message is uploaded with record type "command", next to "resource" and "sos".
        assertEquals(listOf("command", "resource", "sos"), uploadedTypes())
        // The upload alone republishes the messages: the command to the server counts as sent.
        await(5_000, "sent") { mesh.operations.sentCount == 1 && mesh.operations.queuedCount == 0 }
    }

    @Test
    fun aMissionQueuedForThisNodeArrivesWithANotificationAndCompletingItEndsIt() {
        startMesh()
        standIn.queueMission(rescueNodeId = localNodeId, helpNodeId = "victim-9", helpLatitude = 14.6, helpLongitude = 121.0)
        await(40_000, "mission") { mesh.activeRescueMission != null }
        val mission = checkNotNull(mesh.activeRescueMission)
        // The mission is shown as a notification whose title matches the mission's title.
        await(what = "mission notification") {
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == mission.title }
        }

        MeshServiceController.completeRescueMission(app)
        await(what = "completed") { mesh.activeRescueMission == null }
    }

    @Test
    fun aStatusThatIsNoPersistedCodeIsIgnoredAndCancellingEndsTheMission() {
        startMesh()
        standIn.queueMission(rescueNodeId = localNodeId, helpNodeId = "victim-9", helpLatitude = 14.6, helpLongitude = 121.0)
        await(40_000, "mission") { mesh.activeRescueMission != null }
        // The raw update Intent carries CANCELLED as its status extra; per the next assertion, it
        // leaves the mission active.
        app.startService(
            Intent(app, MeshForegroundService::class.java).setAction(MESH_SERVICE_ACTION_UPDATE_RESCUE_MISSION)
                .putExtra(MESH_SERVICE_EXTRA_MISSION_STATUS, PrototypeMissionLifecycleStatus.CANCELLED.name),
        )
        // Commands run in order: once the checkpoint is stored, the status above has been handled.
        awaitHandled()
        assertTrue(mesh.activeRescueMission != null)
        // The controller's cancel command, unlike the raw status above, does end the mission.
        MeshServiceController.cancelRescueMission(app)
        await(what = "cancelled") { mesh.activeRescueMission == null }
    }

    @Test
    fun checkpointAndGatewayBatchAreStoredAsFieldEvents() {
        startMesh()
        val before = mesh.operations.fieldEventCount
        MeshServiceController.recordFieldTestCheckpoint(app, "at the bridge")
        // Each checkpoint adds exactly one field event.
        await(what = "checkpoint") { mesh.operations.fieldEventCount == before + 1 }
        // With no SOS/resource records in the ops store, the batch request is logged as a checkpoint.
        MeshServiceController.prepareGatewayBatch(app)
        await(what = "batch request") { mesh.operations.fieldEventCount == before + 2 }
    }

    @Test
    fun aFieldTestStartsAndStops() {
        startMesh()
        MeshServiceController.startFieldTest(app, "direct", "peer-b")
        // Start records the target peer and marks the run active; stop clears the active flag and
        // sets the status to "stopped".
        await(what = "started") { mesh.fieldTest.active && mesh.fieldTest.targetPeerNodeId == "peer-b" }
        MeshServiceController.stopFieldTest(app)
        await(what = "stopped") { !mesh.fieldTest.active && mesh.fieldTest.status == "stopped" }
    }

    @Test
    fun turningFieldTestModeOffStopsTheActiveRun() {
        startMesh()
        MeshServiceController.startFieldTest(app, "direct", "peer-b")
        await(what = "started") { mesh.fieldTest.active }
        // Turning the mode off ends the active run the same way an explicit stop does.
        MeshServiceController.setFieldTestMode(app, false)
        await(what = "mode off") { !mesh.fieldTest.active && mesh.fieldTest.status == "stopped" }
    }

    @Test
    fun uploadSendsTheStoredSessionsToTheServerAndClearRemovesThem() {
        startMesh()
        seedFieldTestSession(finished = true)
        MeshServiceController.uploadFieldTestData(app)
        // One finished session goes up, and the wait also requires the uploading flag to clear.
        await(what = "uploaded") { mesh.fieldData.lastUploadedSessionCount == 1 && !mesh.fieldData.uploading }
        val upload = standIn.fieldTestUploads().single()
        assertEquals(upload["upload_id"].toString().trim('"'), mesh.fieldData.lastReceiptId)
        assertEquals(101, mesh.fieldData.lastUploadedEventCount)

        MeshServiceController.clearFieldTestData(app)
        // Clear resets the field-data snapshot to its defaults and leaves no field events at all.
        await(what = "cleared") { mesh.fieldData == PrototypeFieldDataSnapshot() && mesh.operations.fieldEventCount == 0 }
    }

    @Test
    fun anUploadWithNothingStoredSaysSoAndAFailedUploadIsShownAsTheFieldDataError() {
        startMesh()
        MeshServiceController.uploadFieldTestData(app)
        await(what = "nothing to upload") {
            // With nothing stored, no request is sent and the snapshot only carries a message.
            mesh.fieldData.lastMessage == "No Field Test session data to upload" && !mesh.fieldData.uploading
        }
        seedFieldTestSession(finished = true)
        standIn.stop()
        MeshServiceController.uploadFieldTestData(app)
        await(what = "upload error") { mesh.fieldData.lastError != null && !mesh.fieldData.uploading }
        assertEquals("", mesh.fieldData.lastMessage)
    }

    @Test
    fun clearingIsRefusedWhileAFieldTestIsActive() {
        startMesh()
        seedFieldTestSession(finished = false)
        MeshServiceController.clearFieldTestData(app)
        // Waiting for the checkpoint proves the clear was handled, and the 100 seeded events of
        // the active session remain.
        awaitHandled()
        assertEquals(100, mesh.fieldData.storedEventCount)
    }

    @Test
    fun markThreadReadCancelsThePeersMessageNotification() {
        startMesh()
        // The service cancels the same id that IncomingMessageNotificationPolicy gives the peer,
        // so the test posts under that id on the messages channel.
        val id = IncomingMessageNotificationPolicy.notificationIdForPeer("peer-b")
        app.getSystemService(NotificationManager::class.java)!!
            .notify(id, Notification.Builder(app, "alvora_c2r_messages").setSmallIcon(R.drawable.ic_message_notification).build())
        MeshServiceController.markPrototypeThreadRead(app, "peer-b")
        await(what = "cancelled") { notifications.getNotification(id) == null }
    }

    @Test
    fun nodeMetadataReachesTheLabelAndLocalRouteWithAbsentOptionalExtrasAsNull() {
        startMesh()
        MeshServiceController.updatePrototypeNodeMetadata(
            app, "Rescuer 7", "relay", 2, listOf("node-a", "node-gw"), serverHelloOk = false, rescueCodeAccepted = true,
            latitude = 14.6, longitude = 121.0, headingDegrees = 90f,
        )
        await(what = "metadata") { mesh.nodeLabel == "Rescuer 7" }
        // Every value passed along reaches the local route snapshot unchanged.
        assertEquals(PrototypeNodeRouteSnapshot("relay", 2, listOf("node-a", "node-gw"), false, true), mesh.localRoute)

        // A blank label, a null count, an empty list and null location values are all passed.
        MeshServiceController.updatePrototypeNodeMetadata(app, "", "relay", null, emptyList(), false, false, null, null, null)
        // The route falls back to the snapshot defaults, and the blank label is replaced with the
        // "C2R-" default label.
        await(what = "second metadata") { mesh.localRoute == PrototypeNodeRouteSnapshot("relay") }
        assertTrue(mesh.nodeLabel.startsWith("C2R-"))
    }
}
