/*
 * Wraps a session string that requireRoutingIdentifier must accept at construction.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class GatewaySessionId(val value: String) {
    init {
        requireRoutingIdentifier("gateway session id", value)
    }
}
