/*
 * Room table mission_revision_states keeps a changeable projection for each mission revision: the
 * last known help location, the lifecycle status, a terminal flag and an isCurrent marker that the
 * DAO moves between revisions of one mission.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The rescueNodeId and isCurrent index serves lookups of a rescue node's current state.
 */
@Entity(
    tableName = "mission_revision_states",
    primaryKeys = ["missionId", "revision"],
    indices = [
        Index(value = ["missionId", "revision"], unique = true),
        Index(value = ["rescueNodeId", "isCurrent"]),
    ],
)
data class MissionRevisionStateEntity(
    val missionId: String,
    val revision: Int,
    val assignmentRecordId: String,
    val helpNodeId: String,
    val rescueNodeId: String,
    val lastKnownHelpLatitude: Double?,
    val lastKnownHelpLongitude: Double?,
    val lastKnownHelpAccuracyMeters: Double?,
    val lastKnownHelpObservedAtEpochMillis: Long?,
    val lifecycleStatusCode: String,
    val terminal: Boolean,
    val isCurrent: Boolean,
    val updatedAtEpochMillis: Long,
)
