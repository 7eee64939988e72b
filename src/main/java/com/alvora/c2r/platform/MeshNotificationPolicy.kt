/*
 * Maps a mesh runtime snapshot to notification title and text, given as string resource ids plus
 * literal fallback strings. The when branches are checked top to bottom, so the first match
 * decides the copy.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.runtime.MeshRuntimeSnapshot

public object MeshNotificationPolicy {
    /**
     * RUNNING appears in two branches, so order matters. A RUNNING snapshot with at least one
     * active adapter gets the active copy. The same phase with an empty activeAdapters set skips
     * this branch and lands on the unavailable copy below, next to FAILED.
     */
    public fun copyFor(snapshot: MeshRuntimeSnapshot): MeshNotificationCopy = when {
        snapshot.phase == MeshRuntimePhase.RUNNING && snapshot.activeAdapters.isNotEmpty() -> {
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_active_title,
                textResourceId = R.string.mesh_notification_active_text,
                titleFallback = "AlvoRa C2R mesh is active",
                textFallback = "Nearby mesh resources are running"
            )
        }

        snapshot.phase == MeshRuntimePhase.STARTING -> {
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_starting_title,
                textResourceId = R.string.mesh_notification_starting_text,
                titleFallback = "AlvoRa C2R mesh is starting",
                textFallback = "Preparing nearby mesh resources"
            )
        }

        snapshot.phase == MeshRuntimePhase.STOPPING -> {
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_stopping_title,
                textResourceId = R.string.mesh_notification_stopping_text,
                titleFallback = "AlvoRa C2R mesh is stopping",
                textFallback = "Releasing nearby mesh resources"
            )
        }

        // This copy tells the user that resources may still be held and that Stop can be retried.
        snapshot.phase == MeshRuntimePhase.CLEANUP_FAILED -> {
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_cleanup_title,
                textResourceId = R.string.mesh_notification_cleanup_text,
                titleFallback = "Mesh cleanup is incomplete",
                textFallback = "Some resources may still be active; tap Stop to retry"
            )
        }

        // RUNNING only reaches this branch when no adapter is active, so the notification says no
        // transport is running rather than active.
        snapshot.phase == MeshRuntimePhase.FAILED || snapshot.phase == MeshRuntimePhase.RUNNING -> {
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_unavailable_title,
                textResourceId = R.string.mesh_notification_unavailable_text,
                titleFallback = "AlvoRa C2R mesh is unavailable",
                textFallback = "No nearby mesh transport is running"
            )
        }

        else -> {
            // Any phase not named above falls through to the off copy.
            MeshNotificationCopy(
                titleResourceId = R.string.mesh_notification_off_title,
                textResourceId = R.string.mesh_notification_off_text,
                titleFallback = "AlvoRa C2R mesh is off",
                textFallback = "Nearby mesh resources are stopped"
            )
        }
    }
}
