/*
 * Checks that MeshNotificationPolicy gives every runtime phase its own notification title and
 * text, and that each literal fallback equals the app string resource the policy names.
 * Robolectric loads the real app resources, so any drift between the literals and the resource
 * files fails here.
 */
package com.alvora.c2r.platform

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.runtime.MeshRuntimeSnapshot
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshNotificationPolicyTest {
    @Test
    fun eachRuntimePhaseGetsItsCopyAndTheResourcesSayTheSame() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Each case pairs a runtime snapshot with the title it must produce; the "wifi-direct" set
        // is what separates an active RUNNING mesh from one with nothing left to run on.
        val cases = listOf(
            MeshRuntimeSnapshot(1, MeshRuntimePhase.RUNNING, setOf("wifi-direct")) to "AlvoRa C2R mesh is active",
            // RUNNING with no adapter left falls through to the unavailable branch.
            MeshRuntimeSnapshot(1, MeshRuntimePhase.RUNNING) to "AlvoRa C2R mesh is unavailable",
            MeshRuntimeSnapshot(1, MeshRuntimePhase.FAILED) to "AlvoRa C2R mesh is unavailable",
            MeshRuntimeSnapshot(1, MeshRuntimePhase.STARTING) to "AlvoRa C2R mesh is starting",
            MeshRuntimeSnapshot(1, MeshRuntimePhase.STOPPING) to "AlvoRa C2R mesh is stopping",
            MeshRuntimeSnapshot(1, MeshRuntimePhase.CLEANUP_FAILED) to "Mesh cleanup is incomplete",
            MeshRuntimeSnapshot.stopped() to "AlvoRa C2R mesh is off",
        )
        // Only the title literal is checked against an expected string; the text literal is
        // checked only against its resource.
        for ((snapshot, title) in cases) {
            val copy = MeshNotificationPolicy.copyFor(snapshot)
            assertEquals(snapshot.toString(), title, copy.titleFallback)
            // The service shows the resource text and falls back to the literal: both must agree.
            assertEquals(copy.titleFallback, context.getString(copy.titleResourceId))
            assertEquals(copy.textFallback, context.getString(copy.textResourceId))
        }
    }
}
