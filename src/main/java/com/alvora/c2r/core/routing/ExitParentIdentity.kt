package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

/** Identity of an exit route through a given parent. */
data class ExitParentIdentity(
    val parentNodeId: NodeId,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val localW: Int,
    val worstLinkClass: WorstLinkClass,
)
