/*
 * Feeds each location fix into the shared telemetry state, replacing its value with the result of
 * withLocation.
 */
package com.alvora.c2r

import android.location.Location
import android.location.LocationListener
import androidx.compose.runtime.MutableState

internal class DeviceLocationListener(
    private val telemetry: MutableState<DeviceTelemetrySnapshot>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        telemetry.value = telemetry.value.withLocation(location)
    }
}
