/*
 * Wraps a string key id that is validated as a routing identifier when it is constructed.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class GatewayAuthorityKeyId(val value: String) {
    init {
        requireRoutingIdentifier("gateway authority key id", value)
    }

    override fun toString(): String = value
}
