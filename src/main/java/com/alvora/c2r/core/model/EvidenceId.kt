/*
 * Wraps an evidence identifier checked by requireIdentifier; toString returns the raw value.
 */
package com.alvora.c2r.core.model

@JvmInline
value class EvidenceId(val value: String) {
    init {
        requireIdentifier("evidence id", value)
    }

    override fun toString(): String = value
}
