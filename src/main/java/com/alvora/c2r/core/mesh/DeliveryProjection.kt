/*
 * Per-record delivery summary, with timestamps grouped into relay, destination, gateway and
 * returned-acknowledgement branches, and the number of distinct evidence events it was built from.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.RecordId

data class DeliveryProjection(
    val recordId: RecordId,
    val recordHash: ContentHash,
    val localQueuedAt: EpochMillis?,
    val relay: RelayDeliveryBranch,
    val destination: DestinationDeliveryBranch,
    val gateway: GatewayDeliveryBranch,
    val returnedAcknowledgement: ReturnAcknowledgementBranch,
    val expiredAt: EpochMillis?,
    val evidenceCount: Int,
)
