/*
 * Describes the result of committing one inbound SimpleV1 input as a sealed set of cases: a
 * committed record with its acknowledgement fact, a committed delivery fact, or a rejection
 * carrying a reason string.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame

sealed interface SimpleV1InboundCommit {
    /**
     * The mission revision is nullable, so a committed record need not carry one, and both
     * committed cases carry an acknowledgement frame.
     */
    data class RecordCommitted(
        val record: SimpleV1Record,
        val acknowledgementFact: DeliveryFact,
        val acknowledgementFrame: SimpleV1AckFrame,
        val missionRevision: MissionRevision?,
        val wasReplay: Boolean,
    ) : SimpleV1InboundCommit

    data class FactCommitted(
        val fact: DeliveryFact,
        val acknowledgementFrame: SimpleV1AckFrame,
        val wasReplay: Boolean,
    ) : SimpleV1InboundCommit

    data class Rejected(val reason: String) : SimpleV1InboundCommit
}
