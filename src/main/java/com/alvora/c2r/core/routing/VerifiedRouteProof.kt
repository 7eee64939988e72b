/*
 * Wraps one route event; the companion's internal test factory builds it, and equality follows
 * that event through the private data class.
 */
package com.alvora.c2r.core.routing

/** Verified proof wrapping a route event. */
sealed interface VerifiedRouteProof {
    val routeEvent: RouteEvent

    companion object {
        internal fun mintForTesting(routeEvent: RouteEvent): VerifiedRouteProof = C2rVerifiedRouteProof(routeEvent)

        private data class C2rVerifiedRouteProof(
            override val routeEvent: RouteEvent,
        ) : VerifiedRouteProof
    }
}
