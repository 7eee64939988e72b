package com.alvora.c2r.core.model

/**
 * Sealed, so a when over it is exhaustive without an else.
 */
sealed interface LocationAvailability {
    data class Available(val fix: GeoFix) : LocationAvailability

    /** Explicit absence of a location fix. */
    data object Unavailable : LocationAvailability
}
