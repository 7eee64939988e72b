/*
 * Wraps a cluster id string, checked by requireIdentifier when constructed.
 */
package com.alvora.c2r.core.model

@JvmInline
value class ClusterId(val value: String) {
    init {
        requireIdentifier("cluster id", value)
    }
}
