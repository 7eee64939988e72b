package com.alvora.c2r

/**
 * Defaults mean nothing known yet: null fix and heading, zero timestamps, and "waiting" status
 * keys.
 */
internal data class DeviceTelemetrySnapshot(
  val locationPermissionGranted: Boolean = false,
  val gpsProviderEnabled: Boolean = false,
  val networkProviderEnabled: Boolean = false,
  val latitude: Double? = null,
  val longitude: Double? = null,
  val accuracyMeters: Float? = null,
  val provider: String = "",
  val locationAtEpochMillis: Long = 0L,
  val locationStatusKey: String = "location_waiting",
  val compassAvailable: Boolean = false,
  val headingDegrees: Float? = null,
  val headingAccuracy: Int? = null,
  val headingAtEpochMillis: Long = 0L,
  val compassStatusKey: String = "compass_waiting",
)
