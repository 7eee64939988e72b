/*
 * Room table mission_revisions keeps one row per mission and revision number, keyed by that pair,
 * with a hash link to the previous revision and the signed, sealed command bytes.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity

@Entity(
    tableName = "mission_revisions",
    primaryKeys = ["missionId", "revision"],
)
data class MissionRevisionEntity(
    val missionId: String,
    val revision: Long,
    val assignmentId: String,
    val targetNodeId: String,
    val revisionHash: String,
    val previousRevisionHash: String?,
    val issuedByNodeId: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val sealedCommandPayload: ByteArray,
    val commandSignature: ByteArray,
)
