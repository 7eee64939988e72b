/*
 * Wraps a string that init checks is SHA-256 hex.
 */
package com.alvora.c2r.core.model

@JvmInline
public value class OutboundWorkId(public val value: String) {
    init {
        requireSha256Hex("outbound work id", value)
    }

    override fun toString(): String = value
}
