/*
 * Routing candidate identifier whose string is validated when it is constructed.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class RouteCandidateId(val value: String) {
    init { requireRoutingIdentifier("route candidate id", value) }
}
