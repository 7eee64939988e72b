/*
 * Wraps a mission identifier, checked by requireIdentifier at construction.
 */
package com.alvora.c2r.core.model

@JvmInline
value class MissionId(val value: String) {
    init {
        requireIdentifier("mission id", value)
    }
}
