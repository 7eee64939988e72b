/*
 * Holds the fixed limits of one pair session: 24 records and 256 KiB in total, 4 records and 32
 * KiB for piggyback, and times in milliseconds.
 */
package com.alvora.c2r.core.routing

object PairSessionCaps {
    const val MAX_DATA_RECORDS = 24
    const val MAX_DATA_BYTES = 256 * 1024
    const val MAX_PIGGYBACK_RECORDS = 4
    const val MAX_PIGGYBACK_BYTES = 32 * 1024
    const val MAX_OPEN_CONTROL_BYTES = 32 * 1024
    const val MAX_ACTIVE_MILLIS = 8_000L
    const val MAX_PIGGYBACK_MILLIS = 1_000L
}
