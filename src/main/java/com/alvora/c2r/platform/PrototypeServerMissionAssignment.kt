package com.alvora.c2r.platform

/**
 * A server mission assignment as PrototypeRescueMissionParser accepts it from the canonical
 * envelope, which it keeps as missionEnvelopeJson.
 */
data class PrototypeServerMissionAssignment(
    val serverRecordId: String,
    val missionId: String,
    val revision: Int,
    val assignmentId: String,
    val victimNodeId: String,
    val rescuerNodeId: String,
    val sourceSosId: String,
    val priority: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val targetLatitude: Double,
    val targetLongitude: Double,
    val targetAccuracyMeters: Double,
    val targetFixAtEpochMillis: Long,
    val payloadHash: String,
    val missionEnvelopeJson: String,
) {
    /** The UI form; a new assignment is "assigned" until its lifecycle moves on. */
    fun toSnapshot(): PrototypeRescueMissionSnapshot = PrototypeRescueMissionSnapshot(
        missionId = missionId,
        title = "Rescue mission ($priority)",
        status = PrototypeMissionLifecyclePolicy.ASSIGNED,
        targetLatitude = targetLatitude,
        targetLongitude = targetLongitude,
        victimNodeId = victimNodeId,
        targetAccuracyMeters = targetAccuracyMeters,
        targetFixAtEpochMillis = targetFixAtEpochMillis,
        issuedAtEpochMillis = issuedAtEpochMillis,
        expiresAtEpochMillis = expiresAtEpochMillis,
    )
}
