/*
 * Captures the selected exit parent, with its exit, epoch, w and the state's revision, so
 * UpstreamTransferValidator can later check a transfer against that route; only from builds one,
 * and it throws when nothing is selected.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

data class UpstreamRouteBinding private constructor(
    val localNodeId: NodeId,
    val parentNodeId: NodeId,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val localW: Int,
    val routeRevision: Long,
) {
    companion object {
        fun from(
            localNodeId: NodeId,
            state: ExitParentState,
        ): UpstreamRouteBinding {
            val selected = requireNotNull(state.selected) {
                "cannot bind upstream transfer without a selected parent"
            }
            return UpstreamRouteBinding(
                localNodeId = localNodeId,
                parentNodeId = selected.parentNodeId,
                exitNodeId = selected.exitNodeId,
                exitEpoch = selected.exitEpoch,
                localW = selected.w,
                routeRevision = state.revision,
            )
        }
    }
}
