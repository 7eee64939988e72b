/*
 * Wraps a lease identifier string, checked by requireRoutingIdentifier and printed raw.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class GatewayLeaseId(
    val value: String,
) {
    init {
        requireRoutingIdentifier("gateway lease id", value)
    }

    override fun toString(): String = value
}
