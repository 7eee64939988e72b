/*
 * Converts coordinate pairs to east/north metre offsets, maps those offsets to pixels at a scale
 * of baseGridPixels times zoom, picks a round grid spacing, and buckets positions into integer
 * cells. Every public method throws IllegalArgumentException on invalid coordinates or scale.
 */
package com.alvora.c2r.core.model

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Pure-Kotlin local metric projection and map-to-screen geometry helpers.
 *
 * The projection uses a latitude-scaled east/north approximation centered at
 * the selected origin.
 */
object LocalMetricProjection {
    /**
     * Treats the Earth as a sphere of mean radius, so one degree of latitude is about 111,195 m.
     */
    const val EARTH_RADIUS_METERS: Double = 6_371_008.8

    fun project(
        origin: GeoFix,
        target: GeoFix,
    ): MetricOffset =
        project(
            originLatitude = origin.latitude,
            originLongitude = origin.longitude,
            targetLatitude = target.latitude,
            targetLongitude = target.longitude,
        )

    fun project(
        originLatitude: Double,
        originLongitude: Double,
        targetLatitude: Double,
        targetLongitude: Double,
    ): MetricOffset {
        GeoFix.requireValidPosition(originLatitude, originLongitude)
        GeoFix.requireValidPosition(targetLatitude, targetLongitude)
        val originLatitudeRadians = Math.toRadians(originLatitude)
        val latitudeDeltaRadians = Math.toRadians(targetLatitude - originLatitude)
        // The short way across the antimeridian is taken: origin 179 and target -179 give +2
        // degrees, not -358.
        val longitudeDeltaRadians =
            normalizeLongitudeRadians(Math.toRadians(targetLongitude - originLongitude))
        return MetricOffset(
            eastMeters =
                EARTH_RADIUS_METERS *
                    longitudeDeltaRadians *
                    cos(originLatitudeRadians),
            northMeters = EARTH_RADIUS_METERS * latitudeDeltaRadians,
        )
    }

    fun screenX(
        originPixels: Double,
        eastMeters: Double,
        baseGridPixels: Double,
        zoom: Double,
    ): Double {
        requireScale(baseGridPixels, zoom)
        return originPixels + eastMeters * baseGridPixels * zoom
    }

    fun screenY(
        originPixels: Double,
        northMeters: Double,
        baseGridPixels: Double,
        zoom: Double,
    ): Double {
        requireScale(baseGridPixels, zoom)
        // Subtracting gives larger north offsets smaller y values, i.e. higher on a pixel grid
        // whose y grows downward.
        return originPixels - northMeters * baseGridPixels * zoom
    }

    fun majorGridStepMeters(
        baseGridPixels: Double,
        zoom: Double,
        minimumVisibleSpacingPixels: Double,
    ): Double {
        requireScale(baseGridPixels, zoom)
        require(minimumVisibleSpacingPixels.isFinite() && minimumVisibleSpacingPixels > 0.0) {
            "minimum grid spacing must be finite and positive"
        }
        // Metres spanned by the minimum spacing; e.g. 48 px / (12 px × 1.5) ≈ 2.67 m, giving
        // decade 1 and step 5 m.
        val rawStepMeters = minimumVisibleSpacingPixels / (baseGridPixels * zoom)
        // The grid never gets finer than one metre.
        if (rawStepMeters <= 1.0) return 1.0
        val decade = 10.0.pow(floor(log10(rawStepMeters)))
        val normalized = rawStepMeters / decade
        // Rounding up to 1, 2 or 5 times a power of ten keeps lines at least the minimum spacing
        // apart.
        val niceNormalized =
            when {
                normalized <= 1.0 -> 1.0
                normalized <= 2.0 -> 2.0
                normalized <= 5.0 -> 5.0
                else -> 10.0
            }
        return niceNormalized * decade
    }

    fun metricCell(
        latitude: Double,
        longitude: Double,
        cellSizeMeters: Double,
    ): MetricCell {
        GeoFix.requireValidPosition(latitude, longitude)
        require(cellSizeMeters.isFinite() && cellSizeMeters > 0.0) {
            "metric cell size must be finite and positive"
        }
        // The position is projected from latitude 0, longitude 0 using its own latitude's cosine,
        // then rounded to the nearest cell, so 2.4 cells east lands in cell 2.
        val latitudeRadians = Math.toRadians(latitude)
        val eastMeters =
            EARTH_RADIUS_METERS *
                Math.toRadians(longitude) *
                cos(latitudeRadians) /
                cellSizeMeters
        val northMeters = EARTH_RADIUS_METERS * latitudeRadians / cellSizeMeters
        return MetricCell(
            east = eastMeters.roundToLong(),
            north = northMeters.roundToLong(),
        )
    }

    /**
     * Because % keeps the dividend's sign, both directions need correcting, which gives a result
     * within -π..π.
     */
    private fun normalizeLongitudeRadians(radians: Double): Double {
        val twoPi = Math.PI * 2.0
        var normalized = radians % twoPi
        if (normalized > Math.PI) normalized -= twoPi
        if (normalized < -Math.PI) normalized += twoPi
        return normalized
    }

    /**
     * Zero, negatives, NaN and infinities all fail this check.
     */
    private fun requireScale(
        baseGridPixels: Double,
        zoom: Double,
    ) {
        require(
            baseGridPixels.isFinite() &&
                zoom.isFinite() &&
                baseGridPixels > 0.0 &&
                zoom > 0.0,
        ) {
            "map scale must be finite and positive"
        }
    }
}
