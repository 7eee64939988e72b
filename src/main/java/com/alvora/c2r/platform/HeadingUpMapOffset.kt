/*
 * Holds an offset in metres along right and forward axes.
 */
package com.alvora.c2r.platform

data class HeadingUpMapOffset(
    val rightMeters: Double,
    val forwardMeters: Double,
)
