package com.alvora.c2r.platform

// A received record becomes DIRECT_DELIVERED once the server accepted its receipt;
// the confirmation event is logged either way.
suspend fun PrototypeOpsRepository.markServerInboundReceiptSubmitted(
    recordId: String,
) {
    val nowMillis = now()
    // An unknown id returns without logging any event.
    val record = dao.getRecord(recordId) ?: return

    // Only RECEIVED advances; other states, including one already DIRECT_DELIVERED, stay
    // unchanged.
    if (record.deliveryStateCode == PrototypeDeliveryState.RECEIVED.name) {
        dao.updateRecordState(
            recordId = recordId,
            deliveryStateCode = PrototypeDeliveryState.DIRECT_DELIVERED.name,
            updatedAtEpochMillis = nowMillis,
            lastPeerNodeId = "SERVER",
            failureReason = null,
        )
    }
    // Logged on every call, so repeat calls add more events.
    dao.insertDeliveryEvent(
        deliveryEvent(
            recordId = recordId,
            eventType = "SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER",
            peerNodeId = "SERVER",
            statusNote = "delivery receipt accepted by server",
            nowMillis = nowMillis,
        ),
    )
}
