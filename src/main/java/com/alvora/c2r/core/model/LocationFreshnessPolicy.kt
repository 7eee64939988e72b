/*
 * Classifies a location fix against a clock reading: unavailable input maps straight to
 * UNAVAILABLE, a future-stamped fix is tolerated up to a skew allowance, and older fixes are FRESH
 * or STALE by age.
 */
package com.alvora.c2r.core.model

object LocationFreshnessPolicy {
    /**
     * Sixty seconds of clock drift is tolerated when callers pass no skew.
     */
    val DefaultFutureClockSkew: DurationMillis = DurationMillis(60_000L)

    fun evaluate(
        location: LocationAvailability,
        now: EpochMillis,
        maximumAge: DurationMillis,
        maximumFutureSkew: DurationMillis = DefaultFutureClockSkew,
    ): LocationFreshness = when (location) {
        is LocationAvailability.Unavailable ->
            LocationFreshness(LocationFreshnessStatus.UNAVAILABLE)

        is LocationAvailability.Available -> {
            val observed = location.fix.observedAt
            if (observed.value > now.value) {
                val future = observed.value - now.value
                if (future > maximumFutureSkew.value) {
                    LocationFreshness(LocationFreshnessStatus.FUTURE_BEYOND_SKEW)
                } else {
                    LocationFreshness(
                        LocationFreshnessStatus.FRESH,
                        DurationMillis(0L),
                    )
                }
            } else {
                val age = DurationMillis(now.value - observed.value)
                // Inclusive: an age equal to maximumAge is still FRESH.
                if (age.value <= maximumAge.value) {
                    LocationFreshness(LocationFreshnessStatus.FRESH, age)
                } else {
                    LocationFreshness(LocationFreshnessStatus.STALE, age)
                }
            }
        }
    }
}
