/*
 * Holds one position fix and throws at construction on non-finite or out-of-range coordinates,
 * non-positive or non-finite accuracy, or a non-positive timestamp. The companion checks also
 * serve callers that validate raw coordinate pairs.
 */
package com.alvora.c2r.core.model

data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val observedAt: EpochMillis
) {
    init {
        requireValidPosition(latitude, longitude)
        require(accuracyMeters.isFinite() && accuracyMeters > 0.0) {
            "GPS accuracy must be finite and greater than zero"
        }
        require(observedAt.value > 0L) {
            "GPS fix time must be positive"
        }
    }

    companion object {
        /**
         * Bounds are inclusive, so the poles and ±180 longitude pass, while NaN fails the
         * finiteness test.
         */
        fun isValidPosition(latitude: Double, longitude: Double): Boolean =
            latitude.isFinite() &&
                longitude.isFinite() &&
                latitude >= -90.0 &&
                latitude <= 90.0 &&
                longitude >= -180.0 &&
                longitude <= 180.0

        fun requireValidPosition(latitude: Double, longitude: Double) {
            require(isValidPosition(latitude, longitude)) {
                "position must contain finite latitude -90..90 and longitude -180..180"
            }
        }
    }
}
