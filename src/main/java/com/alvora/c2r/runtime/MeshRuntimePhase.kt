/*
 * Lifecycle phases with derived flags; only STOPPED and FAILED leave blocksStart false, so only
 * they allow a new start.
 */
package com.alvora.c2r.runtime

enum class MeshRuntimePhase {
    STOPPED, STARTING, RUNNING, STOPPING, FAILED, CLEANUP_FAILED;

    val blocksStart: Boolean
        get() = this == STARTING || this == RUNNING || this == STOPPING || this == CLEANUP_FAILED

    /**
     * True only for STARTING and RUNNING, so STOPPING still counts toward owning resources but not
     * here.
     */
    val acceptsAdapterCallbacks: Boolean
        get() = this == STARTING || this == RUNNING

    val ownsOrMayOwnResources: Boolean
        get() = this == STARTING || this == RUNNING || this == STOPPING || this == CLEANUP_FAILED
}
