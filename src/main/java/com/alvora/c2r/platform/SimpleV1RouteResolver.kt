/*
 * Suspending lookup that turns a final destination, an optional previous hop and a preferred layer
 * into a route decision, or null.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint

interface SimpleV1RouteResolver {
    suspend fun resolve(
        finalDestination: OperationalEndpoint,
        previousHopNodeId: NodeId?,
        preferredLayer: MessageLayer,
    ): SimpleV1RouteDecision?
}
