/*
 * Planar offset in meters, with straight-line distance and compass bearing.
 */
package com.alvora.c2r.platform

data class MetricMapOffset(
    val eastMeters: Double,
    val northMeters: Double,
    val distanceMeters: Double,
    val bearingDegrees: Float,
)
