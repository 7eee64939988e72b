/*
 * Turns two latitude/longitude points into a local east/north offset in meters with distance and
 * bearing. The east and north fields of that offset can be passed to headingUp, which rotates them
 * so the map heading points forward. Angles are in degrees and are normalized to [0, 360).
 */
package com.alvora.c2r.platform

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object MetricMeshMapProjection {
    fun offsetMeters(
        originLatitude: Double,
        originLongitude: Double,
        targetLatitude: Double,
        targetLongitude: Double,
    ): MetricMapOffset {
        // Out-of-range coordinates throw IllegalArgumentException instead of producing a skewed
        // offset.
        require(originLatitude in -90.0..90.0 && targetLatitude in -90.0..90.0)
        require(originLongitude in -180.0..180.0 && targetLongitude in -180.0..180.0)
        // Equirectangular approximation around the mean latitude. The longitude difference is
        // wrapped into [-180, 180], so 179.9 to -179.9 is 0.2 degrees east, not 359.8 west.
        val deltaLongitude = (targetLongitude - originLongitude + 540.0) % 360.0 - 180.0
        val meanLatitudeRad = Math.toRadians((originLatitude + targetLatitude) / 2.0)
        val northMeters = Math.toRadians(targetLatitude - originLatitude) * EARTH_RADIUS_METERS
        val eastMeters =
            Math.toRadians(deltaLongitude) *
                EARTH_RADIUS_METERS *
                cos(meanLatitudeRad)
        // atan2(east, north) measures clockwise from north: 100 m east gives 90, and 100 m west
        // gives -90, which normalizes to 270.
        val bearing = normalizeDegrees(Math.toDegrees(atan2(eastMeters, northMeters)).toFloat())
        return MetricMapOffset(
            eastMeters = eastMeters,
            northMeters = northMeters,
            distanceMeters = hypot(eastMeters, northMeters),
            bearingDegrees = bearing,
        )
    }

    fun headingUp(
        eastMeters: Double,
        northMeters: Double,
        mapHeadingDegrees: Float,
    ): HeadingUpMapOffset {
        // Rotates by the map heading so that forward is the heading direction: with heading 90, a
        // point 100 m east gives right 0 and forward 100.
        val headingRadians = Math.toRadians(normalizeDegrees(mapHeadingDegrees).toDouble())
        return HeadingUpMapOffset(
            rightMeters = cos(headingRadians) * eastMeters - sin(headingRadians) * northMeters,
            forwardMeters = cos(headingRadians) * northMeters + sin(headingRadians) * eastMeters,
        )
    }

    fun relativeHeadingDegrees(
        nodeHeadingDegrees: Float,
        mapHeadingDegrees: Float,
    ): Float = normalizeDegrees(nodeHeadingDegrees - mapHeadingDegrees)

    /**
     * Float % keeps the sign of the dividend, so 360 is added before a second %: -30 becomes 330
     * and 370 becomes 10.
     */
    fun normalizeDegrees(value: Float): Float = ((value % 360f) + 360f) % 360f

    private const val EARTH_RADIUS_METERS = 6_371_008.8
}
