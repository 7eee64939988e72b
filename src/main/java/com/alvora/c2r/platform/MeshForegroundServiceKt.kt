package com.alvora.c2r.platform

import android.content.Intent

/**
 * hasExtra tells a missing key apart from a stored 0.0, so a missing key gives null.
 */
internal fun Intent.optionalDoubleExtra(key: String): Double? = if (hasExtra(key)) getDoubleExtra(key, 0.0) else null

internal fun Intent.optionalFloatExtra(key: String): Float? = if (hasExtra(key)) getFloatExtra(key, 0f) else null

// Non-negative hash over the role, gradient and gateway route, used to detect route changes.
internal fun PrototypeNodeRouteSnapshot.routeRevision(): Long {
    var value = 17L
    value = value * 31L + roleCode.hashCode()
    // A null gradient is mixed in as -1.
    value = value * 31L + (gradient ?: -1)
    // Hop order changes the result.
    routeToGateway.forEach { route -> value = value * 31L + route.hashCode() }
    // Clearing the sign bit keeps overflowed products non-negative.
    return value and Long.MAX_VALUE
}
