/*
 * Names each outcome reported when a route event is checked for acceptance.
 */
package com.alvora.c2r.core.routing

/** Exact route-event acceptance outcome. */
enum class RouteEventDisposition {
    ACCEPTED,
    DUPLICATE,
    STALE,
    EQUIVOCATED,
    INVALID_PROOF,
    INVALID_TIME,
    EXPIRED,
    CAPACITY_EXCEEDED
}
