/*
 * Checks pure model rules with literal inputs. These are lifecycle transitions through canAdvance,
 * constructor invariants of MissionRevision, MissionLifecycleEvent and GeoFix, location freshness
 * classification, and heading and local projection math. No state is shared between tests, and
 * each assertion is a single call.
 */
package com.alvora.c2r.core.model

import com.alvora.c2r.core.model.MissionLifecycleStatus.ACCEPTED
import com.alvora.c2r.core.model.MissionLifecycleStatus.ARRIVED_AREA
import com.alvora.c2r.core.model.MissionLifecycleStatus.ASSIGNED
import com.alvora.c2r.core.model.MissionLifecycleStatus.CANCELLED
import com.alvora.c2r.core.model.MissionLifecycleStatus.COMPLETED
import com.alvora.c2r.core.model.MissionLifecycleStatus.CONTACT_CONFIRMED
import com.alvora.c2r.core.model.MissionLifecycleStatus.DECLINED
import com.alvora.c2r.core.model.MissionLifecycleStatus.EN_ROUTE
import com.alvora.c2r.core.model.MissionLifecycleStatus.EXPIRED
import com.alvora.c2r.core.model.MissionLifecycleProgression.canAdvance
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class MissionAndLocationRulesTest {
    private val now = 1_700_000_000_000L

    @Test
    fun lifecycleMovesOneStepForwardOrEnds() {
        val path = listOf(ASSIGNED, ACCEPTED, EN_ROUTE, ARRIVED_AREA, CONTACT_CONFIRMED, COMPLETED)
        // Each consecutive pair in the main path must be allowed.
        path.zipWithNext().forEach { (from, to) -> assertTrue(canAdvance(from, to), "$from -> $to") }
        // Skipping EN_ROUTE or moving backwards is refused.
        assertFalse(canAdvance(ACCEPTED, ARRIVED_AREA))
        assertFalse(canAdvance(EN_ROUTE, ACCEPTED))
        // DECLINED is reachable from ASSIGNED but not after acceptance.
        assertTrue(canAdvance(ASSIGNED, DECLINED))
        assertFalse(canAdvance(ACCEPTED, DECLINED))
        // Every active status may cancel, expire or repeat itself.
        for (active in path.dropLast(1)) {
            assertTrue(canAdvance(active, CANCELLED) && canAdvance(active, EXPIRED) && canAdvance(active, active))
        }
        // A terminal status may only repeat itself.
        for (terminal in MissionLifecycleStatus.entries.filter { it.isTerminal }) {
            assertTrue(canAdvance(terminal, terminal))
            assertTrue(MissionLifecycleStatus.entries.none { it != terminal && canAdvance(terminal, it) }, "$terminal")
        }
    }

    @Test
    fun missionRevisionAndEventInvariants() {
        val fix = GeoFix(1.0, 2.0, 5.0, EpochMillis(now))
        fun revision(help: String = "help-1", location: GeoFix? = fix) = MissionRevision(
            MissionId("m-1"), 1, RecordId("assign-1"), NodeId(help), NodeId("rescue-1"), location, ASSIGNED, EpochMillis(now),
        )
        assertTrue(revision().copy(lifecycleStatus = CANCELLED).isTerminal)
        // The help node and the rescue node must differ.
        assertFailsWith<IllegalArgumentException> { revision(help = "rescue-1") }
        // A location observed after the revision's time is refused.
        assertFailsWith<IllegalArgumentException> { revision(location = fix.copy(observedAt = EpochMillis(now + 1))) }
        fun event(status: MissionLifecycleStatus, manual: Boolean) = MissionLifecycleEvent(
            MissionEventId("e-1"), MissionId("m-1"), 1, AssignmentId("as-1"), ActorId("a"), MissionActorRole.ASSIGNED_RESCUER,
            status, EpochMillis(now), manual,
        )
        event(COMPLETED, manual = true)
        // A cancellation may not be flagged manual, while a completion may.
        assertFailsWith<IllegalArgumentException> { event(CANCELLED, manual = true) }
        // 90.5 is beyond the valid latitude range.
        assertFailsWith<IllegalArgumentException> { GeoFix(90.5, 0.0, 5.0, EpochMillis(now)) }
    }

    @Test
    fun locationFreshnessFollowsAgeAndFutureSkew() {
        fun evaluate(offset: Long) = LocationFreshnessPolicy.evaluate(
            LocationAvailability.Available(GeoFix(1.0, 2.0, 5.0, EpochMillis(now + offset))), EpochMillis(now), DurationMillis(30_000),
        )
        // An age of exactly 30_000 ms is still FRESH, and the age is reported. One millisecond
        // more makes it STALE.
        assertEquals(LocationFreshness(LocationFreshnessStatus.FRESH, DurationMillis(30_000)), evaluate(-30_000))
        assertEquals(LocationFreshness(LocationFreshnessStatus.STALE, DurationMillis(30_001)), evaluate(-30_001))
        // A fix up to 60 s in the future counts as FRESH with age zero. Beyond that it is
        // FUTURE_BEYOND_SKEW, with no age.
        assertEquals(LocationFreshness(LocationFreshnessStatus.FRESH, DurationMillis(0)), evaluate(60_000))
        assertEquals(LocationFreshness(LocationFreshnessStatus.FUTURE_BEYOND_SKEW), evaluate(60_001))
        assertFalse(evaluate(-30_001).isUsable)
        assertEquals(
            LocationFreshnessStatus.UNAVAILABLE,
            LocationFreshnessPolicy.evaluate(LocationAvailability.Unavailable, EpochMillis(now), DurationMillis(30_000)).status,
        )
    }

    @Test
    fun headingAndMapGeometry() {
        // Angles wrap into [0, 360), so -30 becomes 330. Infinity has no angle and yields NaN.
        assertEquals(330.0, HeadingMath.normalizeDegrees(-30.0))
        assertEquals(0.0, HeadingMath.normalizeDegrees(720.0))
        assertTrue(HeadingMath.normalizeDegrees(Double.POSITIVE_INFINITY).isNaN())
        // 359 rounds to 360, which wraps to 0. -267 normalizes to 93, whose nearest multiple of 15
        // is 90. A zero step yields NaN.
        assertEquals(0.0, HeadingMath.quantizeDegrees(359.0, 10.0))
        assertEquals(90.0, HeadingMath.quantizeDegrees(-267.0, 15.0))
        assertTrue(HeadingMath.quantizeDegrees(10.0, 0.0).isNaN())
        // The result is the signed shortest turn from the first heading to the second. An exact
        // opposite gives -180 in both directions.
        assertEquals(20.0, HeadingMath.relativeAngleDegrees(350.0, 10.0))
        assertEquals(-20.0, HeadingMath.relativeAngleDegrees(10.0, 350.0))
        assertEquals(-180.0, HeadingMath.relativeAngleDegrees(0.0, 180.0))
        assertEquals(-180.0, HeadingMath.relativeAngleDegrees(180.0, 0.0))
        assertTrue(HeadingMath.relativeAngleDegrees(Double.NaN, 0.0).isNaN())

        assertEquals(20.0, LocalMetricProjection.majorGridStepMeters(2.0, 1.5, 40.0))
        assertEquals(1.0, LocalMetricProjection.majorGridStepMeters(2.0, 1.0, 1.0))
        assertEquals(100.0, LocalMetricProjection.majorGridStepMeters(1.0, 1.0, 60.0))
        // Across the antimeridian the short way is east, not 40,000 km west.
        val offset = LocalMetricProjection.project(0.0, 179.999, 0.0, -179.999)
        // 0.002 degrees of longitude at the equator is about 222.4 m.
        assertEquals(222.4, offset.eastMeters, 0.1)
        assertEquals(0.0, offset.northMeters, 1e-9)
        assertEquals(80.0, LocalMetricProjection.screenY(100.0, 10.0, 2.0, 1.0))
        // 0.0009 degrees is about 100 m, so each axis lands one 100 m cell from the origin, with
        // its sign following the direction.
        assertEquals(MetricCell(east = 1, north = -1), LocalMetricProjection.metricCell(-0.0009, 0.0009, 100.0))
    }
}
