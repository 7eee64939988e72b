/*
 * Holds the routing values for one outbound work row: next hop, expected acknowledgement receipt,
 * message layer, urgency, route revision, hop count and next eligible time. These match the
 * parameters of OutboundWorkV1Dao.rebindPending.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.ReceiptId

data class OutboundWorkRebind(
    val workId: OutboundWorkId,
    val nextHop: OperationalEndpoint,
    val expectedAcknowledgementReceiptId: ReceiptId,
    val messageLayer: MessageLayer,
    val urgency: Int,
    val routeRevision: Long,
    val hopCount: Int,
    val nextEligibleAt: EpochMillis,
)
