/*
 * Groups the numeric caps on items, bytes, session time and acknowledgement deadlines.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1WireLimits(
    val maxDataItems: Int,
    val maxDataBytes: Int,
    val maxSessionMillis: Long,
    val maxControlFrameBytes: Int,
    val maxDataBodyBytes: Int,
    val ackDeadlineMillis: Long
)
