package com.alvora.c2r.platform

import android.content.Context
import androidx.room.withTransaction
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame

class PrototypeOpsRepository private constructor(
    private val context: Context,
    private val database: PrototypeOpsDatabase,
    private val localNodeId: String,
    private val clock: () -> Long,
) : AutoCloseable {
    private val dao = database.dao()

    suspend fun recordInbound(frame: PrototypeDirectMessageFrame): PrototypeInboundRecordResult {
        if (frame.senderNodeId == localNodeId) return PrototypeInboundRecordResult.Ignored("self frame ignored")
        val recordKind = frame.type.toRecordKind() ?: return PrototypeInboundRecordResult.Ignored("frame type is not a record")
        val existing = dao.getRecord(frame.messageId)
        if (existing != null) return PrototypeInboundRecordResult.Duplicate(frame.messageId)

        // A server receipt acknowledges one of our own outbound server texts: mark that record accepted instead of storing the receipt.
        if (recordKind == PrototypeRecordKind.SERVER_RECEIPT) {
            val original = dao.getRecord(frame.body)
            if (original != null && original.kindCode == "SERVER_TEXT" && original.originNodeId == localNodeId && original.directionCode == "OUTBOUND") {
                markServerAccepted(original.recordId, frame.senderNodeId, frame.messageId)
                return PrototypeInboundRecordResult.Stored(original, queuedForRelay = false)
            }
        }

        val now = clock()
        val shouldForward = recordKind !in setOf(PrototypeRecordKind.TEXT, PrototypeRecordKind.MISSION_ASSIGNMENT, PrototypeRecordKind.MISSION_STATUS) && frame.hopCount < 4
        val relayHop = if (shouldForward && frame.hopCount < 4) frame.hopCount + 1 else frame.hopCount
        val record = PrototypeOpsRecordEntity(
            recordId = frame.messageId,
            kindCode = recordKind.name,
            originNodeId = frame.senderNodeId,
            senderLabel = frame.senderLabel.ifBlank { frame.senderNodeId.takeLast(8) },
            body = frame.body,
            sentAtEpochMillis = frame.sentAtEpochMillis,
            receivedAtEpochMillis = now,
            hopCount = relayHop,
            maxHops = 4,
            directionCode = "INBOUND",
            localStateCode = if (shouldForward) "RELAY_PENDING" else "RECEIVED",
            shouldRelay = shouldForward,
            countsAsGatewayDelivery = recordKind in setOf(PrototypeRecordKind.SERVER_TEXT, PrototypeRecordKind.SOS, PrototypeRecordKind.RESOURCE),
            lastPeerNodeId = frame.senderNodeId,
        )
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(deliveryEvent(record.recordId, "DESTINATION_RECEIVED", frame.senderNodeId, "${recordKind.name.lowercase()} received", now))
            if (shouldForward) dao.insertDeliveryEvent(deliveryEvent(record.recordId, "RELAY_PENDING", null, "relay hop $relayHop/4", now))
        }
        publishUiState()
        return PrototypeInboundRecordResult.Stored(record, queuedForRelay = shouldForward)
    }

    suspend fun recordReceipt(recordId: String, peerNodeId: String): PrototypeOpsRecordEntity? {
        val now = clock()
        val record = dao.getRecord(recordId) ?: return null
        if (record.kindCode == "MISSION_ASSIGNMENT" && record.lastPeerNodeId != peerNodeId) return null
        database.withTransaction {
            dao.updateRecordState(recordId, "DIRECT_DELIVERED", now, peerNodeId, null)
            dao.insertDeliveryEvent(deliveryEvent(recordId, "DESTINATION_RECEIPT", peerNodeId, "receipt returned over direct socket", now))
        }
        publishUiState()
        return record
    }
}

sealed class PrototypeInboundRecordResult {
    data class Stored(val record: PrototypeOpsRecordEntity, val queuedForRelay: Boolean) : PrototypeInboundRecordResult()
    data class Duplicate(val recordId: String) : PrototypeInboundRecordResult()
    data class Ignored(val reason: String) : PrototypeInboundRecordResult()
}
