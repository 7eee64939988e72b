package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository internal constructor(
    private val database: PrototypeOpsDatabase,
    private val dao: PrototypeOpsDao,
    private val localNodeId: String,
    @Volatile private var localLabel: String,
    private val clock: () -> Long,
) : AutoCloseable {

    suspend fun recordServerAckSet(sessionId: String, path: String, targetPeerNodeId: String, localRole: String, detail: String) {
        // One clock reading, so every ACK event and the progress snapshot share a timestamp.
        val now = clock()
        database.withTransaction {
            // All 100 ACK events commit together or not at all. Counts run 1 to 100, and each
            // event id derives from the session and its count, so a repeat call yields the same
            // 100 ids.
            repeat(100) { index ->
                val count = index + 1
                dao.insertFieldTestEvent(
                    fieldTestEvent(
                        eventType = "SERVER_ACK_RECEIVED",
                        summary = buildFieldTestSummary(path, localRole, count, targetPeerNodeId, detail),
                        recordId = sessionId,
                        atEpochMillis = now,
                        eventId = deterministicFieldTestEventId(sessionId, "SERVER_ACK_RECEIVED", count),
                    ),
                )
            }
        }
        // Progress is published only after the transaction has committed.
        publishFieldTestProgress(sessionId, path, targetPeerNodeId, localRole, true, "server_ack_complete", "server ACK received", now)
        publishUiState()
    }

    suspend fun finishFieldTestSession(sessionId: String, path: String, targetPeerNodeId: String, localRole: String, status: String) {
        val current = dao.fieldTestEventsForSession(sessionId)
        val now = clock()
        // An outcome is only stored for sessions that produced measured events.
        val hasMeasuredEvents = current.any { it.eventTypeCode in FIELD_TEST_MEASURED_EVENT_TYPES }
        if (hasMeasuredEvents) {
            dao.insertFieldTestEvent(
                fieldTestEvent(
                    eventType = "SESSION_OUTCOME",
                    summary = status.trim().ifBlank { "incomplete" }.take(160),
                    recordId = sessionId,
                    atEpochMillis = now,
                    eventId = deterministicFieldTestOutcomeId(sessionId, status),
                ),
            )
        }
        // Progress goes back to idle even when no outcome was stored. A blank status is shown as
        // "incomplete".
        publishFieldTestProgress(sessionId, path, targetPeerNodeId, localRole, false, "idle", status.trim().ifBlank { "incomplete" }, now)
        publishUiState()
    }

    suspend fun rejectFieldTestStart(path: String, targetPeerNodeId: String, reason: String) {
        // Only the progress snapshot changes; no event is stored for a rejected start.
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                path = cleanFieldTestPath(path),
                targetPeerNodeId = targetPeerNodeId,
                active = false,
                stage = "idle",
                detail = reason.take(160),
                lastUpdatedEpochMillis = clock(),
            ),
        )
    }

    /**
     * Reads the current label, which may change between calls.
     */
    suspend fun prepareFieldTestUploadBatches(appVersion: String): List<PrototypeFieldTestUploadBatch> = PrototypeFieldTestUploadPayloadBuilder.buildBatches(
        clientNodeId = localNodeId,
        clientLabel = localLabel,
        appVersion = appVersion,
        events = dao.uploadableFieldTestEvents(),
    )

}
