/*
 * Associates one replay floor with the stream it guards.
 */
package com.alvora.c2r.core.routing

data class RouteReplayFloorEntry(
    val streamKey: RouteStreamKey,
    val floor: RouteReplayFloor,
)
