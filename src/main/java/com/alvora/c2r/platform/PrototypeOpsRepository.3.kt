package com.alvora.c2r.platform

import androidx.room.withTransaction

// Server-side delivery steps: marking a record accepted or due for upload retry,
// and creating the server receipt for an accepted chat record.
class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val localNodeId: String,
    private val clock: () -> Long
) : AutoCloseable {
    internal val dao: PrototypeOpsDao = database.prototypeOpsDao()

    /**
     * Volatile so a label written on one thread is seen by coroutines on other threads.
     */
    @Volatile
    private var localLabel: String? = null

    // Only server chat records are moved to SERVER_ACCEPTED; anything else is ignored.
    suspend fun markServerAccepted(recordId: String, gatewayNodeId: String, syncReceiptId: String) {
        val record = dao.getRecord(recordId) ?: return
        if (record.kindCode != "SERVER_TEXT") return
        val now = clock()
        // State change and its event commit together, so a record's state never differs from its
        // event history.
        database.withTransaction {
            dao.updateRecordState(recordId, "SERVER_ACCEPTED", now, gatewayNodeId, null)
            // takeLast(24) keeps only the receipt id's tail; ids of 24 characters or fewer go in
            // whole.
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId,
                    "SERVER_ACCEPTED",
                    gatewayNodeId,
                    "server ACK " + syncReceiptId.takeLast(24),
                    now
                )
            )
        }
        // Runs only after the commit and is skipped on the early returns, so the UI never shows
        // uncommitted state.
        publishUiState()
    }

    // The failure reason is cut to 160 characters for both the record and its event.
    suspend fun markServerUploadRetry(recordId: String, gatewayNodeId: String, reason: String) {
        val record = dao.getRecord(recordId) ?: return
        if (record.kindCode != "SERVER_TEXT") return
        val now = clock()
        database.withTransaction {
            dao.updateRecordFailure(recordId, "RETRY_PENDING", now, gatewayNodeId, reason.take(160))
            dao.insertDeliveryEvent(
                deliveryEvent(recordId, "SERVER_UPLOAD_RETRY", gatewayNodeId, reason.take(160), now)
            )
        }
        publishUiState()
    }

    // Queues an outbound receipt record that carries the accepted chat record's id back over the mesh.
    suspend fun createServerReceipt(acceptedRecordId: String): PrototypeOpsRecordEntity {
        // A missing record throws IllegalStateException and a wrong kind throws
        // IllegalArgumentException, unlike the mark methods, which return silently.
        val accepted = dao.getRecord(acceptedRecordId)
            ?: error("accepted server chat record is unavailable")
        require(accepted.kindCode == "SERVER_TEXT") { "server receipt target must be server chat" }
        val now = clock()
        val record = PrototypeOpsRecordEntity(
            newId("server-receipt"),
            "SERVER_RECEIPT",
            localNodeId,
            localLabel,
            acceptedRecordId,
            now,
            now,
            0,
            4,
            "OUTBOUND",
            "QUEUED",
            true,
            false,
            null,
            0,
            null
        )
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    record.recordId,
                    "SERVER_RECEIPT_QUEUED",
                    null,
                    "verified server ACK queued for mesh return",
                    now
                )
            )
        }
        publishUiState()
        // This is the record as built, not re-read from the database.
        return record
    }
}
