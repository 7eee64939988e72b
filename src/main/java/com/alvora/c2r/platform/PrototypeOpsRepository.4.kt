package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    internal val dao: PrototypeOpsDao,
    private val clock: () -> Long,
) : AutoCloseable {
    /**
     * Records that toFrame cannot convert are dropped, so fewer than limit frames may come back.
     */
    suspend fun pendingFramesForFlush(limit: Int): List<PrototypeQueuedFrame> =
        dao.pendingMeshFrames(limit).mapNotNull { record ->
            toFrame(record)?.let { frame -> PrototypeQueuedFrame(record, frame) }
        }

    suspend fun markSentToPeer(recordId: String, peerNodeId: String, socketCount: Int) {
        val now = clock()
        // An unknown record id returns quietly, with no event written and no UI update.
        val existing = dao.getRecord(recordId) ?: return
        // A record that was waiting for relay counts as forwarded once a peer takes it.
        val nextState = if (existing.deliveryStateCode == "RELAY_PENDING") {
            PrototypeDeliveryState.FORWARDED
        } else {
            PrototypeDeliveryState.SENT_TO_PEER
        }
        // The state change and its delivery event commit together, so the history never shows an
        // event without the matching record state.
        database.withTransaction {
            dao.updateRecordState(
                recordId,
                nextState.name,
                now,
                peerNodeId,
                null,
            )
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = if (nextState == PrototypeDeliveryState.FORWARDED) "FORWARDED" else "NEXT_HOP_CUSTODY",
                    peerNodeId = peerNodeId,
                    detail = "sent to ${socketCount} socket(s)",
                    atEpochMillis = now,
                ),
            )
        }
        // Publishing happens only after the transaction has committed.
        publishUiState()
    }

    suspend fun markSendFailed(recordId: String, peerNodeId: String, reason: String) {
        val now = clock()
        val existing = dao.getRecord(recordId) ?: return
        // The count comes from the record read before the transaction; a stored count of 2 becomes
        // 3 and gives FAILED.
        val attempts = existing.attemptCount + 1
        // After the third failed attempt the record is given up on.
        val nextState = if (attempts >= 3) PrototypeDeliveryState.FAILED else PrototypeDeliveryState.RETRY_PENDING
        database.withTransaction {
            // The reason is cut to 160 characters for both the record and the event.
            dao.updateRecordFailure(recordId, nextState.name, now, peerNodeId, reason.take(160))
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = nextState.name,
                    peerNodeId = peerNodeId,
                    detail = reason.take(160),
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
    }
}
