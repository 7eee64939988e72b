/*
 * Wraps a record id checked by requireIdentifier when built; ids compare as plain strings.
 */
package com.alvora.c2r.core.model

@JvmInline
value class RecordId(val value: String) : Comparable<RecordId> {
    init {
        requireIdentifier("record id", value)
    }

    override fun compareTo(other: RecordId): Int = value.compareTo(other.value)

    override fun toString(): String = value
}
