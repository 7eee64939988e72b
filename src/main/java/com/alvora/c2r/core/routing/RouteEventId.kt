/*
 * Wraps a route event id string that requireRoutingIdentifier checks at creation; toString returns
 * the raw string.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class RouteEventId(val value: String) {
    init {
        requireRoutingIdentifier("route event id", value)
    }

    override fun toString(): String = value
}
