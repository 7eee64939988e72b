/*
 * Carries a record to create locally, together with the local node id, optional outbound work and
 * an optional mission projection.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record

data class LocalRecordCreateRequest(
    val record: SimpleV1Record,
    val localNodeId: NodeId,
    val outboundWork: OutboundWork?,
    val missionProjection: MissionRevision? = null,
)
