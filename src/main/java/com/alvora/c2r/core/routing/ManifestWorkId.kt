/*
 * Wraps a manifest work id string, checked by requireRoutingIdentifier on construction.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class ManifestWorkId(
    val value: String,
) {
    init {
        requireRoutingIdentifier("manifest work id", value)
    }
}
