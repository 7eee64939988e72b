/*
 * Runs as one JUnit method so that Robolectric builds the Android sandbox, then loops until a stop
 * command. Each pass lets up to 300 ms pass, prints the report lines never printed before, and
 * takes at most one queued stdin command. A daemon thread fills the queue and adds stop when input
 * ends, so closing stdin shuts the node down. Commands go through MeshServiceController against
 * the activity. Output is read from the PrototypeMeshState snapshot and the notification manager's
 * shadow.
 */
package com.alvora.c2r.launcher

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.MainActivity
import com.alvora.c2r.platform.MeshForegroundService
import com.alvora.c2r.platform.MeshServiceController
import com.alvora.c2r.platform.MeshServiceHost
import com.alvora.c2r.platform.PrototypeMeshState
import com.alvora.c2r.stubs.WifiDirectRadioStandIn
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * One app node for two-node runs (TwoNodesMeshTest): MainActivity with the service host and the
 * radio stand-in, started like the app; the server URL comes from -Dalvora.server.url. It presses
 * the screen's buttons (the MeshServiceController calls they make) on commands read from stdin,
 * one a line: send <peer> <text> | server <text> | complete | cancel | fieldmode | fieldtest <peer> | upload |
 * stop; and reports each new line of what the screen shows on stdout (NODE, PEER, MSG, MISSION, ERR,
 * FIELD, DATA, NOTE).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiDirectRadioStandIn::class])
class NodeMain {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // The preference is written only when the property is set; without it the stored server
        // setting is left as it is.
        System.getProperty("alvora.server.url")?.let {
            app.getSharedPreferences(MeshForegroundService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(MeshForegroundService.KEY_SERVER_BASE_URL, it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = MeshServiceHost(app)
        // The service is started once the host exists, so the host receives the start intent.
        MeshServiceController.start(activity)
        val commands = LinkedBlockingQueue<String>()
        // generateSequence stops at end of input, when readLine returns null; the stop added after
        // that ends the main loop.
        thread(isDaemon = true) { generateSequence(::readLine).forEach(commands::put); commands.put("stop") }
        // Lines are deduplicated across the whole run, so a line that returns to an earlier value
        // is not printed a second time.
        val seen = HashSet<String>()
        while (true) {
            // The predicate is never true, so this call only lets time pass before each report.
            host.awaitUntil(300) { false }
            report().filter(seen::add).forEach(::println)
            System.out.flush()
            // poll does not block; with no command queued the loop goes straight to the next pass.
            val line = commands.poll() ?: continue
            // "send peer-1 hi there" gives verb send and rest "peer-1 hi there"; a line without a
            // space gives an empty rest.
            val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // Verbs not listed here are ignored.
            when (verb) {
                "send" -> rest.split(' ', limit = 2).let { MeshServiceController.sendPrototypeMessage(activity, it[1], it[0]) }
                "server" -> MeshServiceController.sendPrototypeServerMessage(activity, rest)
                "complete" -> MeshServiceController.completeRescueMission(activity)
                "cancel" -> MeshServiceController.cancelRescueMission(activity)
                "fieldmode" -> MeshServiceController.setFieldTestMode(activity, true)
                "fieldtest" -> MeshServiceController.startFieldTest(activity, "direct", rest)
                "upload" -> MeshServiceController.uploadFieldTestData(activity)
                "stop" -> {
                    // After stop, the loop waits until the host has no service and then tears the
                    // host down before returning.
                    MeshServiceController.stop(activity)
                    host.awaitUntil { host.service == null }
                    host.destroy()
                    return
                }
            }
        }
    }

    private fun report(): List<String> {
        val mesh = PrototypeMeshState.snapshot.value
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Each notification becomes one NOTE line with its channel, title and text.
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "NOTE ${it.channelId} ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        // Each report line is a whole string, so any change in a peer, message, mission or
        // field-test value produces a new line that has not been seen.
        return listOf("NODE ${mesh.nodeId} ${mesh.localRoute.roleCode} group=${mesh.groupFormed}") +
            mesh.peers.map { "PEER ${it.nodeId} ${it.roleCode} connected=${it.connected}" } +
            mesh.messages.map { "MSG ${it.direction} ${it.peerNodeId} ${it.kind} ${it.deliveryState} ${it.body}" } +
            listOfNotNull(mesh.activeRescueMission?.let { "MISSION ${it.missionId} ${it.status}" }, mesh.lastError?.let { "ERR $it" }) +
            mesh.fieldTest.let { "FIELD ${it.stage} ${it.status} ${it.displayedProgress} active=${it.active}" } +
            mesh.fieldData.let { "DATA stored=${it.storedSessionCount} uploaded=${it.lastUploadedSessionCount} ${it.lastReceiptId}" } +
            notes
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses runs the single run method; the exit code is 0 only when it succeeds.
            val result = JUnitCore.runClasses(NodeMain::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
