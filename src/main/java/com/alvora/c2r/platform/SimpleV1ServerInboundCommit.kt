/*
 * Pairs an inbound record with its acknowledgement fact, an optional mission revision and a replay
 * flag.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.SimpleV1Record

data class SimpleV1ServerInboundCommit(
    val record: SimpleV1Record,
    val acknowledgementFact: DeliveryFact,
    val missionRevision: MissionRevision?,
    val wasReplay: Boolean,
)
