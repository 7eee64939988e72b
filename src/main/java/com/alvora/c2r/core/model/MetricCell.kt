/*
 * Integer east and north coordinates, compared by value as a data class.
 */
package com.alvora.c2r.core.model

data class MetricCell(
    val east: Long,
    val north: Long,
)
