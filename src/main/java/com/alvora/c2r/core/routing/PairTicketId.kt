/*
 * Wraps a pair ticket identifier string that is checked by requireRoutingIdentifier at
 * construction.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class PairTicketId(val value: String) {
    init {
        requireRoutingIdentifier("pair ticket id", value)
    }
}
