/*
 * Compose UI tests running on Robolectric. ScreenTest drives MainActivity through tab clicks and
 * text fields. Its largest test starts the mesh foreground service against a local command center
 * server, then feeds in a location fix, a mission, a peer, a message, an SOS, a field test and a
 * checkpoint. After each step it waits on the shared MeshServiceState and PrototypeMeshState
 * snapshots before asserting what the screen shows. ScreenRulesTest renders AlvoRaParityScreen
 * alone, using state it publishes into PrototypeMeshState and clears at the end.
 */
package com.alvora.c2r

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.platform.AlvoRaProfileSettingsStore
import com.alvora.c2r.platform.MESH_SERVICE_ACTION_MARK_THREAD_READ
import com.alvora.c2r.platform.MeshForegroundService
import com.alvora.c2r.platform.MeshServiceController
import com.alvora.c2r.platform.MeshServiceHost
import com.alvora.c2r.platform.MeshServiceState
import com.alvora.c2r.platform.PrototypeMeshState
import com.alvora.c2r.platform.PrototypeMessageDirection
import com.alvora.c2r.platform.PrototypeMessageSnapshot
import com.alvora.c2r.platform.PrototypePeerSnapshot
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.WifiDirectRadioStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

// MainActivity's settings store is the one DataStore of this JVM (BUILD.md §12): each test sets the
// language it reads.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiDirectRadioStandIn::class])
class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tabs are found by their Tab role rather than by label, so the lookups work in either
     * language.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Relies on the on-screen order of tabs matching the AlvoRaTab ordinal.
     */
    private fun openTab(tab: AlvoRaTab) = rule.onAllNodes(isTab)[tab.ordinal].performClick()

    /**
     * hasText matches both a field's label and its current content. This lets one helper find a
     * field by either.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * The choice is made on the Profile tab, which stays open afterwards. Because the settings
     * store is shared, each test calls this before reading copy.
     */
    private fun useLanguage(language: String) {
        openTab(AlvoRaTab.PROFILE)
        rule.onNodeWithText(language).performClick()
    }

    @Test
    fun opensOnEachTabInBothLanguagesAndEveryTheme() {
        // The values are AlvoRaCopy keys, so each check follows whichever language is active.
        val shownOn = mapOf(
            AlvoRaTab.OVERVIEW to "start_mesh", AlvoRaTab.MAP to "no_location", AlvoRaTab.MESSAGES to "threads",
            AlvoRaTab.PEERS to "refresh", AlvoRaTab.PROFILE to "rescue_code", AlvoRaTab.FIELD_TEST to "start_test",
            AlvoRaTab.LOG to "prepare_batch",
        )
        // Two languages times five themes give ten passes, each over every tab.
        for (language in listOf("th", "en")) for (theme in listOf("dark", "soft_ledger", "light", "cb_blue_orange", "cb_contrast")) {
            useLanguage(language)
            // Clicks the theme on the Profile tab, which useLanguage leaves open.
            rule.onNodeWithText(theme).performClick()
            AlvoRaTab.entries.forEach { tab ->
                openTab(tab)
                // getValue throws for a tab missing from shownOn, so a new tab fails this test
                // until it gets an entry.
                rule.onNodeWithText(AlvoRaCopy.text(language, shownOn.getValue(tab))).assertExists()
            }
        }
    }

    @Test
    fun settingsEditIsShownAtOnceAndKeptAfterRecreate() {
        useLanguage("en")
        field("Nickname").performTextClearance()
        // The text is typed in two inputs. The field must read "Somchai K", not "SomchaiK", so the
        // trailing space of the first input has to survive the second.
        field("Nickname").performTextInput("Somchai ")
        field("Nickname").performTextInput("K")
        // Asserted before any wait, so the edit must show before it is stored.
        field("Somchai K").assertExists()
        // The write's transform runs on the main looper, which rule.waitUntil does not idle.
        rule.waitUntil(15_000) {
            ShadowLooper.idleMainLooper()
            // Each poll reads through a new store on the same application context, and it only
            // passes once the write has landed.
            runBlocking { AlvoRaProfileSettingsStore(app).settings.first().nickname } == "Somchai K"
        }
        // The nickname must come back from storage after the activity is recreated.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction() and hasText("Somchai K")).fetchSemanticsNodes().isNotEmpty() }
        field("Nickname").assertExists()
    }

    @Test
    fun emptyMessageOrTargetCannotBeSent() {
        useLanguage("en")
        openTab(AlvoRaTab.OVERVIEW)
        // Whitespace-only input counts as empty, so the send button stays disabled.
        field("Message").performTextInput("   ")
        rule.onNodeWithText("Send SOS").assertIsNotEnabled()
        openTab(AlvoRaTab.FIELD_TEST)
        // The same rule applies to the field test target: blank text keeps Start test disabled.
        field("Target").performTextInput("  ")
        rule.onNodeWithText("Start test").assertIsNotEnabled()
    }

    @Test
    fun buttonsSendTheirCommandsAndTheResultsShow() {
        val server = CommandCenterStandIn.start()
        // commit writes synchronously, so the server URL is stored before Start mesh is clicked.
        app.getSharedPreferences(MeshForegroundService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(MeshForegroundService.KEY_SERVER_BASE_URL, server.baseUrl).commit()
        // The Wi-Fi Direct feature and the runtime permissions are in place before the mesh is
        // started.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        val host = MeshServiceHost(app)
        try {
            useLanguage("en")
            openTab(AlvoRaTab.OVERVIEW)
            rule.onNodeWithText("Start mesh").performClick()
            // Waits for both the service binding and the RUNNING phase before checking the screen.
            assertTrue(host.awaitUntil { host.service != null && MeshServiceState.snapshot.value.phase == MeshRuntimePhase.RUNNING })
            rule.onNodeWithText("Runtime: RUNNING").assertExists()
            rule.onNodeWithText("Stop mesh").assertExists()
            // Location was granted at the start-mesh request, after the screen opened: fixes now arrive.
            shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.75; longitude = 100.5 })
            openTab(AlvoRaTab.MAP)
            rule.onNodeWithText("Location: ready").assertExists()

            // A rescue mission from the command center: its target on the map, then completed.
            server.queueMission(PrototypeMeshState.snapshot.value.nodeId, "victim-9", 13.76, 100.5)
            assertTrue(host.awaitUntil(15_000) { PrototypeMeshState.snapshot.value.activeRescueMission != null })
            rule.onNodeWithText("Target 1112 m", substring = true).assertExists()
            openTab(AlvoRaTab.OVERVIEW)
            val mission = PrototypeMeshState.snapshot.value.activeRescueMission!!
            // Title and status are read from the snapshot, so the expected text follows whatever
            // the mission parser produced.
            rule.onNodeWithText("Rescue mission: ${mission.title} (${mission.status})").assertExists()
            rule.onNodeWithText("Complete").performScrollTo().performClick()
            // Completing the mission clears it from the snapshot, and its Overview line
            // disappears.
            assertTrue(host.awaitUntil { PrototypeMeshState.snapshot.value.activeRescueMission == null })
            rule.onNodeWithText("Rescue mission:", substring = true).assertDoesNotExist()

            // A peer in range (no second node runs here), then a message to it from its thread.
            PrototypeMeshState.publishPeers(listOf(PrototypePeerSnapshot("N-peer", "Nok", "dns-sd", true, false)))
            openTab(AlvoRaTab.MESSAGES)
            rule.onNodeWithText("Nok:", substring = true).performClick()
            field("Message").performTextInput("hello Nok")
            // The arrow button sends the text typed in the open thread.
            rule.onNodeWithText("↑").performScrollTo().performClick()
            assertTrue(host.awaitUntil { PrototypeMeshState.snapshot.value.messages.any { it.body == "hello Nok" } })
            // Outbound messages show with a → marker before the body.
            rule.onNodeWithText("→ hello Nok", substring = true).assertExists()

            openTab(AlvoRaTab.OVERVIEW)
            field("Message").performTextInput("trapped at the school")
            rule.onNodeWithText("Send SOS").performScrollTo().performClick()
            // Waits for the SOS event. The Log tab then shows the same detail after MESSAGE_SENT.
            assertTrue(host.awaitUntil { MeshServiceState.snapshot.value.lastEvent?.detail.orEmpty().startsWith("sos record") })
            openTab(AlvoRaTab.LOG)
            rule.onNodeWithText("Last event: MESSAGE_SENT ${MeshServiceState.snapshot.value.lastEvent!!.detail}").assertExists()

            openTab(AlvoRaTab.FIELD_TEST)
            // Nok is chosen as the field test target before the test starts.
            rule.onNodeWithText("Nok").performScrollTo().performClick()
            rule.onNodeWithText("Start test").performScrollTo().performClick()
            assertTrue(host.awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.active })
            // This is the progress line a run shows before any probe completes.
            rule.onNodeWithText("Progress: 0/100 · Direct · starting · starting").assertExists()
            rule.onNodeWithText("Stop test").performScrollTo().performClick()
            assertTrue(host.awaitUntil { !PrototypeMeshState.snapshot.value.fieldTest.active })
            // Nok never answers here, so the run stores nothing; store the server-ACK set a run would.
            runBlocking { host.service!!.opsRepository.recordServerAckSet("s-1", "Server ACK", "N-peer", "sender", "ok") }
            rule.onNodeWithText("Upload data").performScrollTo().performClick()
            assertTrue(host.awaitUntil { PrototypeMeshState.snapshot.value.fieldData.lastReceiptId.isNotEmpty() })
            val receipt = PrototypeMeshState.snapshot.value.fieldData.lastReceiptId
            // The receipt id comes from the snapshot, and exactly one upload must reach the
            // server.
            rule.onNodeWithText("Uploaded: 1 / 100 · Receipt: $receipt").assertExists()
            assertEquals(1, server.fieldTestUploads().size)

            // A checkpoint is a field event, counted on the Log tab.
            val fieldEvents = PrototypeMeshState.snapshot.value.operations.fieldEventCount
            rule.onNodeWithText("Checkpoint").performScrollTo().performClick()
            assertTrue(host.awaitUntil { PrototypeMeshState.snapshot.value.operations.fieldEventCount == fieldEvents + 1 })
            openTab(AlvoRaTab.LOG)
            rule.onNodeWithText("field events ${fieldEvents + 1}", substring = true).assertExists()
        } finally {
            // Runs even when an assertion fails. The service stops and is awaited in STOPPED
            // before the host and the server are torn down.
            MeshServiceController.stop(app)
            host.awaitUntil { MeshServiceState.snapshot.value.phase == MeshRuntimePhase.STOPPED }
            host.destroy()
            server.stop()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun copyFallsBackToThaiThenEnglishThenTheKey() {
        // English has the key, so its own text comes back.
        assertEquals("Map", AlvoRaCopy.text("en", "map"))
        // "fr" has no table, so the Thai text is used.
        assertEquals("แผนที่", AlvoRaCopy.text("fr", "map"))
        // A key missing everywhere comes back as itself.
        assertEquals("no_such_key", AlvoRaCopy.text("th", "no_such_key"))
    }

    @Test
    fun threadsGroupMessagesByPeerWithUnreadCountsAndClickingOneMarksItRead() {
        // Bob has no messages but is published, so he still gets a thread row.
        PrototypeMeshState.publishPeers(listOf(PrototypePeerSnapshot("N-a", "Ann", "dns-sd", true, true), PrototypePeerSnapshot("N-b", "Bob", "dns-sd", true, false)))
        PrototypeMeshState.replaceMessages(
            listOf(
                PrototypeMessageSnapshot(PrototypeMessageDirection.INBOUND, "Ann", "hi", 1, peerNodeId = "N-a"),
                PrototypeMessageSnapshot(PrototypeMessageDirection.OUTBOUND, "", "yo", 2, deliveryState = "QUEUED", peerNodeId = "N-a"),
            ),
        )
        // The unread number shown comes from this map, not from the messages.
        PrototypeMeshState.updateUnreadTextCounts(mapOf("N-a" to 2))
        // Empty settings values and no-op callbacks let the screen render without an activity of
        // its own.
        rule.setContent { AlvoRaParityScreen("en", "dark", "", "", {}, {}, {}, {}) }
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[AlvoRaTab.MESSAGES.ordinal].performClick()
        rule.onNodeWithText("Bob:  unknown").assertExists()
        // Ann's row combines her latest message "yo", its delivery state QUEUED and the unread
        // count 2.
        rule.onNodeWithText("Ann: yo QUEUED (2 unread)").performClick()
        // Clicking a thread starts the service with the mark-read action.
        assertEquals(MESH_SERVICE_ACTION_MARK_THREAD_READ, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService.action)
        // The opened thread shows the inbound "hi" with a ← marker.
        rule.onNodeWithText("← hi ", substring = true).assertExists()
        // Resets the shared singleton state that other tests in this JVM would otherwise see.
        PrototypeMeshState.replaceMessages(emptyList())
        PrototypeMeshState.publishPeers(emptyList())
        PrototypeMeshState.updateUnreadTextCounts(emptyMap())
    }
}
