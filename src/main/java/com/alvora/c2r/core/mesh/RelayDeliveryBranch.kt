package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Custody and forwarding facts for a relay delivery branch. */
data class RelayDeliveryBranch(
    val peersInCustody: Map<NodeId, EpochMillis>,
    val forwardedAt: EpochMillis?,
)
