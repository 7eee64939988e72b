/*
 * Wraps a millisecond duration that may be zero but never negative.
 */
package com.alvora.c2r.core.model

@JvmInline
value class DurationMillis(val value: Long) {
    init {
        require(value >= 0) { "duration milliseconds must not be negative" }
    }
}
