/*
 * Orders instants by their raw Long value, so callers can compare them with >= and <.
 */
package com.alvora.c2r.core.model

/** Nonnegative epoch milliseconds. */
@JvmInline
value class EpochMillis(val value: Long) : Comparable<EpochMillis> {
    init {
        require(value >= 0) { "epoch milliseconds must not be negative" }
    }

    override fun compareTo(other: EpochMillis): Int =
        value.compareTo(other.value)
}
