/*
 * Checks MetricMeshMapProjection: offsetMeters turns two latitude/longitude points into east and
 * north meters, a distance and a bearing, taking the short way across the antimeridian, and
 * headingUp rotates an offset into right and forward meters relative to a map heading.
 */
package com.alvora.c2r.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MetricMeshMapProjectionTest {
    @Test
    fun offsetGivesMetersAndBearingFromTheOrigin() {
        val north = MetricMeshMapProjection.offsetMeters(13.75, 100.5, 13.751, 100.5)
        // 0.001 degrees of latitude comes to about 111.2 meters due north, at bearing 0.
        assertEquals(111.2, north.northMeters, 0.1)
        assertEquals(0.0, north.eastMeters, 1e-9)
        assertEquals(0f, north.bearingDegrees, 1e-3f)
        // At the equator, 0.001 degrees of longitude westward gives about -111.2 meters east and a
        // bearing of 270.
        val west = MetricMeshMapProjection.offsetMeters(0.0, 100.5, 0.0, 100.499)
        assertEquals(-111.2, west.eastMeters, 0.1)
        assertEquals(111.2, west.distanceMeters, 0.1)
        assertEquals(270f, west.bearingDegrees, 1e-3f)
        // A latitude of 91 lies outside -90..90 and is refused.
        assertThrows(IllegalArgumentException::class.java) { MetricMeshMapProjection.offsetMeters(91.0, 0.0, 0.0, 0.0) }
    }

    @Test
    fun aTargetAcrossTheAntimeridianIsTheShortWayRound() {
        val east = MetricMeshMapProjection.offsetMeters(0.0, 179.9, 0.0, -179.9)
        // From 179.9 to -179.9 the short way is 0.2 degrees eastward, about 22,239 meters at
        // bearing 90, not 359.8 degrees westward.
        assertEquals(22_239.0, east.eastMeters, 5.0)
        assertEquals(90f, east.bearingDegrees, 1e-3f)
        assertEquals(-22_239.0, MetricMeshMapProjection.offsetMeters(0.0, -179.9, 0.0, 179.9).eastMeters, 5.0)
    }

    @Test
    fun headingUpTurnsTheOffsetSoTheHeadingPointsAhead() {
        // Facing east: a target due east is ahead, one due north is on the left.
        val east = MetricMeshMapProjection.headingUp(eastMeters = 10.0, northMeters = 0.0, mapHeadingDegrees = 90f)
        assertEquals(0.0, east.rightMeters, 1e-9)
        assertEquals(10.0, east.forwardMeters, 1e-9)
        // -270 degrees is the same heading as 90, so a target due north ends up 10 meters to the
        // left.
        val north = MetricMeshMapProjection.headingUp(eastMeters = 0.0, northMeters = 10.0, mapHeadingDegrees = -270f)
        assertEquals(-10.0, north.rightMeters, 1e-9)
        assertEquals(0.0, north.forwardMeters, 1e-9)
    }
}
