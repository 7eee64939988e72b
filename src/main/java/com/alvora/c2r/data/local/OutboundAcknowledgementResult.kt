/*
 * Outcome of acknowledging outbound work: either the acknowledged work with a flag marking a
 * replay, or the work's id with a rejection reason.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId

sealed interface OutboundAcknowledgementResult {
    data class Acknowledged(
        val work: OutboundWork,
        val wasReplay: Boolean,
    ) : OutboundAcknowledgementResult

    data class Rejected(
        val workId: OutboundWorkId,
        val reason: OutboundAcknowledgementRejection,
    ) : OutboundAcknowledgementResult
}
