/*
 * Validated node identifier whose toString yields the raw value.
 */
package com.alvora.c2r.core.model

@JvmInline
value class NodeId(val value: String) {
    init {
        requireIdentifier("node id", value)
    }

    override fun toString(): String = value
}
