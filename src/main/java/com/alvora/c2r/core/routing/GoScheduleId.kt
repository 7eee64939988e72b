/*
 * Validated schedule id string whose toString returns the raw value.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class GoScheduleId(
    val value: String,
) {
    init {
        requireRoutingIdentifier("GO schedule id", value)
    }

    override fun toString(): String = value
}
