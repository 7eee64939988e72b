/*
 * Turns rotation-vector sensor events into a compass heading in shared telemetry state, while
 * accuracy changes update only the accuracy field.
 */
package com.alvora.c2r

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState

internal class DeviceSensorListener(
    private val telemetry: MutableState<DeviceTelemetrySnapshot>
) : SensorEventListener {
    /**
     * These scratch buffers are reused on every event: a 3x3 rotation matrix and the azimuth,
     * pitch and roll.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth converted to degrees and normalized into 0..360
        val heading = ((Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f)
        // Each reading also marks the compass available and stamps it with the current wall-clock
        // time.
        telemetry.value = telemetry.value.copy(
            compassAvailable = true,
            headingDegrees = heading,
            headingAccuracy = event.accuracy,
            headingAtEpochMillis = System.currentTimeMillis(),
            compassStatusKey = "compass_ready"
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // A null sensor fails this type check and is ignored.
        if (sensor?.type != Sensor.TYPE_ROTATION_VECTOR) return
        telemetry.value = telemetry.value.copy(headingAccuracy = accuracy)
    }
}
