/*
 * Holds location and compass readings as one immutable value. Its defaults describe the state
 * before any permission, provider or reading is known, with both status keys set to waiting. A
 * location fix is merged in by copying: coordinates, provider, timestamp and the ready status
 * change, and the compass fields stay as they were.
 */
package com.alvora.c2r

import android.location.Location

/**
 * A null coordinate, accuracy or heading means no reading has arrived yet, and each epoch
 * timestamp stays 0 until it is set.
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
) {
    /** A fix from the location listener; accuracy only when the fix has one. */
    fun withLocation(location: Location): DeviceTelemetrySnapshot = copy(
        latitude = location.latitude,
        longitude = location.longitude,
        accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
        provider = location.provider.orEmpty(),
        locationAtEpochMillis = location.time,
        locationStatusKey = "location_ready",
    )
}
