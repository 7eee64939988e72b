/*
 * Stops device telemetry when a Compose effect is disposed by detaching the location listener and
 * then the sensor listener from their managers.
 */
package com.alvora.c2r

import android.hardware.SensorManager
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class DeviceTelemetryDisposable(
    private val scope: DisposableEffectScope,
    private val locationManager: LocationManager?,
    private val locationListener: DeviceLocationListener,
    private val sensorManager: SensorManager?,
    private val sensorListener: DeviceSensorListener
) : DisposableEffectResult {
    override fun dispose() {
        // Each removal has its own runCatching, so a failure here still lets the sensor listener
        // be unregistered; null managers are skipped.
        runCatching { locationManager?.removeUpdates(locationListener) }
        runCatching { sensorManager?.unregisterListener(sensorListener) }
    }
}
