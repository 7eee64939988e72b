/*
 * Wraps an assignment id string, checked by requireIdentifier when constructed.
 */
package com.alvora.c2r.core.model

@JvmInline
value class AssignmentId(val value: String) {
    init {
        requireIdentifier("assignment id", value)
    }
}
