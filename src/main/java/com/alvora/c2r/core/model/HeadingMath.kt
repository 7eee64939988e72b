/*
 * Brings headings into the range 0 up to but excluding 360, snaps them to a step, and finds the
 * signed turn between two headings; bad input yields NaN instead of an exception.
 */
package com.alvora.c2r.core.model

import kotlin.math.round

object HeadingMath {
    fun normalizeDegrees(degrees: Double): Double {
        if (!degrees.isFinite()) return Double.NaN
        var normalized = degrees % 360.0
        if (normalized < 0.0) normalized += 360.0
        // A tiny negative plus 360 can round to exactly 360.0 in floating point, so it is folded
        // to 0.
        return if (normalized >= 360.0) 0.0 else normalized
    }

    fun isValidHeading(degrees: Double): Boolean =
        degrees.isFinite() && degrees >= 0.0 && degrees < 360.0

    fun quantizeDegrees(
        degrees: Double,
        stepDegrees: Double,
    ): Double {
        val normalized = normalizeDegrees(degrees)
        if (
            !isValidHeading(normalized) ||
            !stepDegrees.isFinite() ||
            stepDegrees <= 0.0 ||
            stepDegrees > 360.0
        ) {
            return Double.NaN
        }
        // Rounding can land on 360, e.g. 358 with step 5, which the outer normalize turns into 0.
        return normalizeDegrees(round(normalized / stepDegrees) * stepDegrees)
    }

    fun relativeAngleDegrees(
        fromDegrees: Double,
        toDegrees: Double,
    ): Double {
        val from = normalizeDegrees(fromDegrees)
        val to = normalizeDegrees(toDegrees)
        if (!isValidHeading(from) || !isValidHeading(to)) return Double.NaN
        // Adding 540 keeps the dividend positive; e.g. 350 to 10 gives (200 % 360) - 180 = 20, and
        // opposite headings give -180.
        val relative = ((to - from + 540.0) % 360.0) - 180.0
        return if (relative == 180.0) -180.0 else relative
    }
}
