/*
 * Bundles a delivery fact, the receiving and previous-hop nodes, and optional relay work into one
 * commit request.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OutboundWork

data class ReceiverFactCommitRequest(
    val fact: DeliveryFact,
    val receivingNodeId: NodeId,
    val previousHopNodeId: NodeId,
    val relayWork: OutboundWork?
)
