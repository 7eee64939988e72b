/*
 * Reports a local fact create as either stored, with flags for a replayed fact and reused outbound
 * work, or rejected with a reason.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.OutboundWork

sealed interface LocalFactCreateResult {
    data class Stored(
        val fact: DeliveryFact,
        val outboundWork: OutboundWork,
        val factWasReplay: Boolean,
        val outboundWorkWasReused: Boolean,
    ) : LocalFactCreateResult

    data class Rejected(
        val fact: DeliveryFact,
        val reason: FactCommitRejection,
    ) : LocalFactCreateResult
}
