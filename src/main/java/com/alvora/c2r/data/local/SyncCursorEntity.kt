/*
 * Room table that keeps one cursor row for each combination of peer, origin node and origin
 * incarnation, so a new incarnation gets its own row.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity

@Entity(
    tableName = "sync_cursors",
    primaryKeys = ["peerNodeId", "originNodeId", "originIncarnationId"],
)
data class SyncCursorEntity(
    val peerNodeId: String,
    val originNodeId: String,
    val originIncarnationId: String,
    val contiguousSequence: Long,
    val summaryHash: String?,
    val updatedAtEpochMillis: Long,
)
