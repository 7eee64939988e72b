package com.alvora.c2r.core.model

/** Freshness status of a location fix, with its age when known. */
data class LocationFreshness(
    val status: LocationFreshnessStatus,
    val age: DurationMillis? = null,
) {
    /**
     * Only FRESH counts as usable. The age is not consulted.
     */
    val isUsable: Boolean get() = status == LocationFreshnessStatus.FRESH
}
