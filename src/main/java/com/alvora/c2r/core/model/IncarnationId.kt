/*
 * Wraps a string checked by requireIdentifier, and prints as that raw string.
 */
package com.alvora.c2r.core.model

@JvmInline
value class IncarnationId(
    val value: String,
) {
    init {
        requireIdentifier("incarnation id", value)
    }

    override fun toString(): String = value
}
