package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val clock: () -> Long,
) : AutoCloseable {
    internal val dao: PrototypeOpsDao = database.dao()

    // A terminal receipt counts only if it comes from the node the mission was sent to
    // and refers to the exact mission body that was sent.
    suspend fun validatesMissionStatusReceipt(receipt: PrototypeMissionDeliveryReceipt, senderNodeId: String): Boolean {
        if (
            receipt.deliveredByNodeId != senderNodeId ||
            receipt.receiptType !in MISSION_TERMINAL_RECEIPT_TYPES
        ) {
            return false
        }
        val assignment = dao.getRecord(receipt.serverRecordId) ?: return false
        // The stored assignment must be an outbound mission last sent to this same sender, and its
        // body hash must equal the receipt's, so a receipt for an edited or different body is
        // rejected.
        return assignment.kindCode == "MISSION_ASSIGNMENT" &&
            assignment.directionCode == "OUTBOUND" &&
            assignment.lastPeerNodeId == senderNodeId &&
            PrototypeGatewayPayloadBuilder.sha256Hex(assignment.body) == receipt.missionBodySha256
    }

    suspend fun recordReadReceipt(recordId: String, peerNodeId: String?) {
        val now = clock()
        val record = dao.getRecord(recordId) ?: return
        // Unknown record ids and inbound records are silently ignored, because read receipts apply
        // only to what this node sent.
        if (record.directionCode != "OUTBOUND") return
        // The state change and its event commit together or not at all.
        database.withTransaction {
            // A null peer keeps the stored last peer, but the event still records null.
            dao.updateRecordState(recordId, "READ", now, peerNodeId ?: record.lastPeerNodeId, null)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = "DESTINATION_READ",
                    peerNodeId = peerNodeId,
                    detail = "read receipt returned over direct socket",
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
    }

    suspend fun markInboundTextRead(peerNodeId: String): List<String> {
        val unreadIds = dao.unreadInboundTextRecordIds(peerNodeId)
        // Nothing unread means no transaction and no UI publish.
        if (unreadIds.isEmpty()) return emptyList()
        val now = clock()
        database.withTransaction {
            dao.markRecordsRead(unreadIds, now)
            unreadIds.forEach { recordId ->
                dao.insertDeliveryEvent(
                    deliveryEvent(
                        recordId = recordId,
                        eventType = "LOCAL_READ",
                        peerNodeId = peerNodeId,
                        detail = "thread opened locally",
                        atEpochMillis = now,
                    ),
                )
            }
        }
        // Published after commit, so observers see the new read state.
        publishUiState()
        return unreadIds
    }

}
