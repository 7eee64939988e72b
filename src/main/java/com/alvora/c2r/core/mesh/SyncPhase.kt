/*
 * Names the eight phases a SyncPeerState can record.
 */
package com.alvora.c2r.core.mesh

public enum class SyncPhase {
    IDLE,
    NEGOTIATING,
    INVENTORY,
    TRANSFERRING,
    COMMITTING,
    COMPLETE,
    PARTIAL,
    FAILED,
}
