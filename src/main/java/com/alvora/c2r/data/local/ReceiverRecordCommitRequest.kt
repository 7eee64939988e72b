/*
 * Carries a received record, its receiving and previous-hop nodes, optional relay work and mission
 * revision data.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record

/**
 * acknowledgementRecipient defaults to the previous hop as a node endpoint; relayWork has no
 * default, so callers must pass it even when null.
 */
data class ReceiverRecordCommitRequest(
    val record: SimpleV1Record,
    val receivingNodeId: NodeId,
    val previousHopNodeId: NodeId,
    val acknowledgementRecipient: OperationalEndpoint =
        OperationalEndpoint.Node(previousHopNodeId),
    val relayWork: OutboundWork?,
    val missionRevisionRef: MissionRevisionRef? = null,
    val missionProjection: MissionRevision? = null,
)
