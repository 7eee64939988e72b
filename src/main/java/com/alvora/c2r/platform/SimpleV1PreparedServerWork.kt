/*
 * Holds a prepared piece of outbound server work in one of two shapes: a delivery fact, or a
 * record with an optional mission revision; both carry the work item.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record

internal sealed interface SimpleV1PreparedServerWork {
    val work: OutboundWork

    data class Fact(
        override val work: OutboundWork,
        val fact: DeliveryFact,
    ) : SimpleV1PreparedServerWork

    data class Record(
        override val work: OutboundWork,
        val record: SimpleV1Record,
        val missionRevision: MissionRevision?,
    ) : SimpleV1PreparedServerWork
}
