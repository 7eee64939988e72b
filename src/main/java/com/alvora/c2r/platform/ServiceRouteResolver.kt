/*
 * Chooses the next hop and message layer for an outgoing message from the shared mesh snapshot and
 * the service's exit-route table. Server traffic is delivered locally when a qualifying local exit
 * label exists, otherwise it goes up to the selected parent. Node traffic goes direct when the
 * peer is reachable, else to a downstream child, else up to the parent. A null result means no
 * usable route.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint

internal class ServiceRouteResolver(
    private val systemClock: Clock,
    private val service: MeshForegroundService,
) : SimpleV1RouteResolver {
    override suspend fun resolve(
        destination: OperationalEndpoint,
        previousHop: NodeId?,
        preferredLayer: MessageLayer,
    ): SimpleV1RouteDecision? {
        val snapshot = PrototypeMeshState.snapshot.value
        // One timestamp is taken up front so every exit-route lookup in this call sees the same
        // time.
        val nowMs = systemClock.now()
        return when (destination) {
            OperationalEndpoint.Server -> {
                val local = service.simpleV1ExitRoutes.localExitLabel(nowMs)
                // Only a local exit label whose w is zero lets this node deliver to the server
                // itself; no label, or any other w, falls through to the parent.
                if (local != null && local.w == 0) {
                    SimpleV1RouteDecision(
                        OperationalEndpoint.Server,
                        MessageLayer.NODE_SERVER,
                        routeRevision = local.sequence,
                    )
                } else {
                    // Never route back to the hop the message came from.
                    val parent = service.simpleV1ExitRoutes.selectedParent(nowMs)
                        ?.takeIf { selected -> previousHop == null || selected.parentNodeId != previousHop }
                    // A missing parent, or one equal to previousHop, yields null instead of a
                    // decision.
                    parent?.let {
                        SimpleV1RouteDecision(
                            OperationalEndpoint.Node(it.parentNodeId),
                            MessageLayer.NODE_SERVER,
                            routeRevision = it.routeRevision,
                        )
                    }
                }
            }
            is OperationalEndpoint.Node -> {
                // A direct link to the destination wins, and the revision then comes from the
                // local route rather than the exit table.
                if (snapshot.peers.any { it.nodeId == destination.nodeId.value && it.directReachable }) {
                    SimpleV1RouteDecision(
                        destination,
                        MessageLayer.DIRECT,
                        routeRevision = snapshot.localRoute.routeRevision(),
                    )
                } else {
                    // Next comes a downstream child toward the destination, looked up with
                    // previousHop passed through, on the PASSIVE layer with its pulse sequence as
                    // revision.
                    service.simpleV1ExitRoutes.nextDownstream(destination.nodeId, previousHop, nowMs)?.let {
                        SimpleV1RouteDecision(
                            OperationalEndpoint.Node(it.nextChildNodeId),
                            MessageLayer.PASSIVE,
                            routeRevision = it.pulseSequence,
                        )
                    } ?: service.simpleV1ExitRoutes.selectedParent(nowMs)
                        ?.takeIf { selected -> previousHop == null || selected.parentNodeId != previousHop }
                        ?.let {
                            // This last resort keeps the caller's preferred layer rather than a
                            // fixed one.
                            SimpleV1RouteDecision(
                                OperationalEndpoint.Node(it.parentNodeId),
                                preferredLayer,
                                routeRevision = it.routeRevision,
                            )
                        }
                }
            }
        }
    }
}
