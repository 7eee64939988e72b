/*
 * Result of route activation: the activated candidate route, or exactly one rejection reason.
 */
package com.alvora.c2r.core.routing

sealed interface RouteActivationDecision {
    data class Active(
        val route: ActiveRouteCandidate,
    ) : RouteActivationDecision

    data class Rejected(
        val reason: RouteActivationRejection,
    ) : RouteActivationDecision
}
