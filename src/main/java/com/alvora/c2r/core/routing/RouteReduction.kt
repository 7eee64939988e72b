/*
 * Pairs the resulting stream state with the event's disposition.
 */
package com.alvora.c2r.core.routing

data class RouteReduction(
    val state: RouteStreamState,
    val disposition: RouteEventDisposition,
)
