/*
 * Wraps an actor id string, checked by requireIdentifier when constructed.
 */
package com.alvora.c2r.core.model

@JvmInline
value class ActorId(val value: String) {
    init {
        requireIdentifier("actor id", value)
    }
}
