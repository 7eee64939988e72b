/*
 * Decides whether a sync is needed by comparing current local and advertised remote version
 * strings with the pair recorded at the last sync.
 */
package com.alvora.c2r.platform

object WifiDirectSyncDemandPolicy {
    fun needsSync(
        currentLocalDataVersion: String,
        advertisedRemoteDataVersion: String,
        lastSyncedLocalDataVersion: String?,
        lastSyncedRemoteDataVersion: String?
    ): Boolean {
        // No record on either side forces a sync; otherwise a change on either side, such as local
        // "3" against last "2", returns true.
        return lastSyncedLocalDataVersion == null ||
            lastSyncedRemoteDataVersion == null ||
            currentLocalDataVersion != lastSyncedLocalDataVersion ||
            advertisedRemoteDataVersion != lastSyncedRemoteDataVersion
    }
}
