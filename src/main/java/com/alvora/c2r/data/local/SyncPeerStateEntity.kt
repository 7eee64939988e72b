/*
 * Room row for one peer's sync scheduling: its failure streak, attempt and success times, last
 * failure, and when it may next be tried.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sync_peer_state",
    indices = [Index("nextEligibleAtEpochMillis")],
)
data class SyncPeerStateEntity(
    @PrimaryKey val peerNodeId: String,
    val stateCode: String,
    val consecutiveFailures: Int,
    val lastAttemptAtEpochMillis: Long?,
    val lastSuccessfulSyncAtEpochMillis: Long?,
    val nextEligibleAtEpochMillis: Long?,
    val lastFailureCode: String?,
    val updatedAtEpochMillis: Long,
)
