/*
 * Holds one upload result: accepted record IDs as a deduplicated set, a receipt ID, and inbound
 * messages and missions.
 */
package com.alvora.c2r.platform

data class PrototypeServerChatUploadReceipt(
    val acceptedRecordIds: Set<String>,
    val syncReceiptId: String,
    val inboundMessages: List<PrototypeServerInboundMessage>,
    val inboundMissions: List<PrototypeServerMissionAssignment>,
)
