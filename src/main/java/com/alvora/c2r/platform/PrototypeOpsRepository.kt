package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val localNodeId: String,
    localLabel: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    private val dao = database.dao()
    /**
     * Volatile so a label set by updateLocalLabel on one thread is seen by createLocalRecord on
     * another.
     */
    @Volatile
    private var localLabel: String = localLabel

    private companion object {
        const val MAX_SEND_ATTEMPTS = 3
        const val MAX_VISIBLE_RECORDS = 30
        const val MAX_DIAGNOSTIC_LENGTH = 160
        const val MAX_LOCAL_LABEL_LENGTH = 48
        const val MAX_GATEWAY_BATCH_RECORDS = 64
        const val SERVER_LABEL = "Command Center"
        const val SERVER_NODE_ID = "SERVER"

        const val FIELD_TEST_PROBE_COUNT = 100
        const val FIELD_TEST_SEND_ATTEMPT = "SEND_ATTEMPT"
        const val FIELD_TEST_RECEIVE = "RECEIVE"
        const val FIELD_TEST_ACK_SENT_TO_ORIGIN = "ACK_SENT_TO_ORIGIN"
        const val FIELD_TEST_DESTINATION_ACK_RECEIVED = "DESTINATION_ACK_RECEIVED"
        const val FIELD_TEST_TRANSIT_ACK_RECEIVED = "TRANSIT_ACK_RECEIVED"
        const val FIELD_TEST_FORWARD_SENT = "FORWARD_SENT"
        const val FIELD_TEST_FORWARD_ACK_RECEIVED = "FORWARD_ACK_RECEIVED"
        const val FIELD_TEST_SERVER_ACK_RECEIVED = "SERVER_ACK_RECEIVED"
        const val FIELD_TEST_SEND_FAILED = "SEND_FAILED"
        const val FIELD_TEST_TIMEOUT = "TIMEOUT"
        const val FIELD_TEST_SERVER_ACK_TIMEOUT = "SERVER_ACK_TIMEOUT"
        const val FIELD_TEST_SERVER_UPLOAD_FAILED = "SERVER_UPLOAD_FAILED"

        val FIELD_TEST_MEASURED_EVENT_TYPES: Set<String> = setOf(
            FIELD_TEST_SEND_ATTEMPT,
            FIELD_TEST_RECEIVE,
            FIELD_TEST_ACK_SENT_TO_ORIGIN,
            FIELD_TEST_DESTINATION_ACK_RECEIVED,
            FIELD_TEST_TRANSIT_ACK_RECEIVED,
            FIELD_TEST_FORWARD_SENT,
            FIELD_TEST_FORWARD_ACK_RECEIVED,
            FIELD_TEST_SERVER_ACK_RECEIVED,
            FIELD_TEST_SEND_FAILED,
            FIELD_TEST_TIMEOUT,
            FIELD_TEST_SERVER_ACK_TIMEOUT,
            FIELD_TEST_SERVER_UPLOAD_FAILED,
        )
    }

    /** Updates the sender label stamped on locally created records; blank input keeps the current label. */
    fun updateLocalLabel(value: String) {
        val trimmed = value.trim()
        // A result longer than MAX_LOCAL_LABEL_LENGTH is cut, so a 60-character label is stored as
        // its first 48 characters.
        localLabel = (trimmed.ifBlank { localLabel }).take(MAX_LOCAL_LABEL_LENGTH)
    }

    /** Publishes the current UI state. */
    suspend fun refreshState() {
        publishUiState()
    }

    /** Returns a version string built from the record count and the latest record creation time. */
    suspend fun inventoryVersion(): String {
        val count = dao.countRecords()
        val latest = dao.latestRecordCreatedAtEpochMillis()
        // For 5 records with the newest created at 1000 this gives "5-1000". Changes to
        // updatedAtEpochMillis alone leave the version unchanged.
        return "$count-$latest"
    }

    /** Validates and queues a local report, then publishes the UI state. */
    suspend fun createLocalRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: String? = null,
    ): PrototypeOpsRecordEntity {
        // Checks run on the normalized body. A failed require throws IllegalArgumentException
        // before anything is written.
        val cleanBody = normalizedPrototypeBody(body)
        require(cleanBody.isNotBlank()) { "${kind.name.lowercase()} report is empty" }
        require(cleanBody.none(Char::isISOControl)) { "${kind.name.lowercase()} report contains control characters" }
        if (kind == PrototypeRecordKind.TEXT || kind == PrototypeRecordKind.MISSION_STATUS) {
            require(!targetPeerNodeId.isNullOrBlank()) { "${kind.name.lowercase()} requires a target peer" }
        }
        require(kind != PrototypeRecordKind.SERVER_RECEIPT) {
            "server receipts can only be created from a verified server acknowledgement"
        }

        // One timestamp is shared by createdAt, updatedAt and the queued event, so all three match
        // exactly.
        val now = clock()
        // The unnamed flag after transportState is false only for TEXT and MISSION_STATUS, the
        // kinds that require a target peer.
        val record = PrototypeOpsRecordEntity(
            recordId = newId(kind.name.lowercase()),
            kind = kind.name,
            originNodeId = localNodeId,
            originLabel = localLabel,
            body = cleanBody,
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now,
            0,
            4,
            "OUTBOUND",
            transportState = "QUEUED",
            kind !in setOf(
                PrototypeRecordKind.TEXT,
                PrototypeRecordKind.MISSION_STATUS,
            ),
            requestsServerAck = kind in setOf(
                PrototypeRecordKind.SERVER_TEXT,
                PrototypeRecordKind.SOS,
                PrototypeRecordKind.RESOURCE,
            ),
            targetPeerNodeId = targetPeerNodeId,
            0,
            null,
        )
        // The record and its LOCAL_QUEUED event commit together, so a failed insert leaves neither
        // row behind.
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "LOCAL_QUEUED",
                    peerNodeId = null,
                    detail = "${kind.name.lowercase()} queued locally",
                    atEpochMillis = now,
                ),
            )
        }
        // Runs after the transaction has committed, so the published state includes the new
        // record.
        publishUiState()
        return record
    }

    suspend fun serverChatUploadCandidates(limit: Int): List<PrototypeOpsRecordEntity> =
        dao.serverChatUploadCandidates(limit)

    suspend fun serverInboundReceiptCandidates(limit: Int): List<PrototypeOpsRecordEntity> =
        dao.serverInboundReceiptCandidates(limit)

}
