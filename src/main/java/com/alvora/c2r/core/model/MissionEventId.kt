/*
 * Wraps a mission event identifier, checked by requireIdentifier at construction.
 */
package com.alvora.c2r.core.model

@JvmInline
value class MissionEventId(val value: String) {
    init {
        requireIdentifier("mission event id", value)
    }
}
