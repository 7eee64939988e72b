/*
 * Holds a location fix for a mission help request, and construction fails with
 * IllegalArgumentException unless the coordinates are in range, the accuracy is finite and
 * non-negative, and the time passes requireValidEpoch.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import kotlin.math.abs

@ExposedCopyVisibility
data class SimpleV1MissionHelpLocation internal constructor(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val observedAt: EpochMillis,
) {
    init {
        require(abs(latitude).isFinite() && latitude in -90.0..90.0) {
            "mission help latitude is outside -90..90"
        }
        require(abs(longitude).isFinite() && longitude in -180.0..180.0) {
            "mission help longitude is outside -180..180"
        }
        // The isFinite test is what rejects positive infinity, which the >= 0.0 test alone would
        // accept.
        require(abs(accuracyMeters).isFinite() && accuracyMeters >= 0.0) {
            "mission help accuracy must be finite and non-negative"
        }
        requireValidEpoch("mission help location time", observedAt)
    }
}
