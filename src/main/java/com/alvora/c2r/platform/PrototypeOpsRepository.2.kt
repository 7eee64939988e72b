package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val localNodeId: String,
    private val clock: () -> Long,
) : AutoCloseable {
    private val dao: PrototypeOpsDao = database.opsDao()

    /**
     * Stores a server mission assignment as a queued outbound record for direct delivery
     * to the assigned rescuer. Returns null when the record already exists or was not inserted.
     */
    suspend fun recordServerMissionForDirectDelivery(
        assignment: PrototypeServerMissionAssignment,
    ): PrototypeOpsRecordEntity? {
        // An existing id returns null before a clock read or any write.
        if (dao.getRecord(assignment.serverRecordId) != null) return null
        // The same timestamp is used for receivedAt and the delivery event, so both match.
        val now = clock()
        val record = PrototypeOpsRecordEntity(
            recordId = assignment.serverRecordId,
            kindCode = "MISSION_ASSIGNMENT",
            senderNodeId = localNodeId,
            senderName = "Command Center",
            body = assignment.missionJson,
            createdAtEpochMillis = assignment.issuedAtEpochMillis,
            receivedAtEpochMillis = now,
            0,
            0,
            directionCode = "OUTBOUND",
            statusCode = "QUEUED",
            isSynced = false,
            isSos = false,
            destinationNodeId = assignment.assignedRescuerNodeId,
            0,
            serverPayloadJson = null,
        )
        // The record and its delivery event commit together, so an event is never stored without
        // its record.
        val inserted = database.withTransaction {
            // A return value of -1 means the insert did not add a row. This is checked again
            // because another write can land between the existence check and this transaction;
            // returning false then skips the delivery event.
            if (dao.insertRecord(record) == -1L) return@withTransaction false
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "MISSION_DIRECT_QUEUED",
                    peerNodeId = assignment.assignedRescuerNodeId,
                    detail = "server mission queued for direct rescue peer",
                    atEpochMillis = now,
                ),
            )
            true
        }
        // The UI state is published only after a committed insert, never for a duplicate.
        if (!inserted) return null
        publishUiState()
        return record
    }

    /**
     * Stores a plain server-to-rescuer text as a local inbound record.
     * `SERVER` is used as both sender and destination node id.
     */
    suspend fun recordServerInbound(
        message: PrototypeServerInboundMessage,
    ): PrototypeOpsRecordEntity? {
        if (dao.getRecord(message.recordId) != null) return null
        val now = clock()
        val record = PrototypeOpsRecordEntity(
            recordId = message.recordId,
            kindCode = "SERVER_TEXT",
            senderNodeId = "SERVER",
            senderName = message.title.ifBlank { "Command Center" },
            body = message.body,
            createdAtEpochMillis = message.createdAtEpochMillis,
            receivedAtEpochMillis = now,
            0,
            4,
            directionCode = "INBOUND",
            statusCode = "RECEIVED",
            isSynced = false,
            isSos = false,
            destinationNodeId = "SERVER",
            0,
            serverPayloadJson = null,
        )
        val inserted = database.withTransaction {
            if (dao.insertRecord(record) == -1L) return@withTransaction false
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "SERVER_CHAT_RECEIVED",
                    peerNodeId = "SERVER",
                    detail = "server chat stored locally",
                    atEpochMillis = now,
                ),
            )
            true
        }
        if (!inserted) return null
        publishUiState()
        return record
    }

    /**
     * Marks the receipt of an inbound server text as submitted.
     * Records that are missing or are not inbound server texts are left unchanged.
     */
    suspend fun markServerInboundReceiptSubmitted(recordId: String) {
        val record = dao.getRecord(recordId) ?: return
        // Other kinds or directions return without writing or publishing.
        if (record.kindCode != "SERVER_TEXT" || record.directionCode != "INBOUND") return
        val now = clock()
        database.withTransaction {
            markServerInboundReceiptSubmittedTransaction(
                record = record,
                recordId = recordId,
                now = now,
            )
        }
        publishUiState()
    }
}
