/*
 * Describes how committing an inbound delivery fact ended: Committed with the stored fact and its
 * confirmation, or Rejected with the fact and a reason.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.OutboundWork

sealed interface InboundFactCommitResult {
    /**
     * Both outbound fields have defaults, null for outboundWork and false for its reuse flag, so a
     * commit without outbound work can leave them out.
     */
    data class Committed(
        val storedFact: DeliveryFact,
        val confirmation: DeliveryFactCommitConfirmation,
        val wasReplay: Boolean,
        val outboundWork: OutboundWork? = null,
        val outboundWorkWasReused: Boolean = false,
    ) : InboundFactCommitResult

    data class Rejected(
        val fact: DeliveryFact,
        val reason: FactCommitRejection,
    ) : InboundFactCommitResult
}
