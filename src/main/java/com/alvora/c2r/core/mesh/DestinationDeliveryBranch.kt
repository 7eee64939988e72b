/*
 * Holds optional received and seen times for one destination's delivery.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis

data class DestinationDeliveryBranch(
    val receivedAt: EpochMillis?,
    val seenAt: EpochMillis?
)
