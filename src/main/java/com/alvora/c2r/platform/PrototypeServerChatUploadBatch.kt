package com.alvora.c2r.platform

/**
 * A server chat upload payload with the record ids it carries, in the payload's order.
 */
data class PrototypeServerChatUploadBatch(
    val payloadJson: String,
    val uploadedMessageRecordIds: Set<String>,
    val uploadedDeliveryReceiptRecordIds: Set<String>,
    val uploadedMissionDeliveryReceiptRecordIds: Set<String>,
)
