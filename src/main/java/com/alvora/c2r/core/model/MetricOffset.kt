package com.alvora.c2r.core.model

/** Local planar offset in meters. */
data class MetricOffset(
    val eastMeters: Double,
    val northMeters: Double,
)
