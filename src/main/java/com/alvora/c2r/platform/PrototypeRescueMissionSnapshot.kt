package com.alvora.c2r.platform

/**
 * Carries the platform view of a rescue mission.
 */
data class PrototypeRescueMissionSnapshot(
    val missionId: String,
    val title: String,
    val status: String,
    val targetLatitude: Double,
    val targetLongitude: Double,
    val victimNodeId: String = "",
    val targetAccuracyMeters: Double? = null,
    val targetFixAtEpochMillis: Long = 0L,
    val issuedAtEpochMillis: Long = 0L,
    val expiresAtEpochMillis: Long = 0L,
)
