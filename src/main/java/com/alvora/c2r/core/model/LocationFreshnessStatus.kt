/*
 * Outcomes that LocationFreshnessPolicy.evaluate assigns to a location fix.
 */
package com.alvora.c2r.core.model

enum class LocationFreshnessStatus {
    UNAVAILABLE,
    FRESH,
    STALE,
    FUTURE_BEYOND_SKEW,
}
