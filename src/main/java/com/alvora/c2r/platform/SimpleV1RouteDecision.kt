/*
 * Resolved route: next hop endpoint, chosen message layer and route revision.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.OperationalEndpoint

data class SimpleV1RouteDecision(
    val nextHop: OperationalEndpoint,
    val layer: MessageLayer,
    val routeRevision: Long,
)
