/*
 * Bundles a delivery fact with the local node id and the outbound work for one local fact create.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OutboundWork

data class LocalFactCreateRequest(
    val fact: DeliveryFact,
    val localNodeId: NodeId,
    val outboundWork: OutboundWork,
)
