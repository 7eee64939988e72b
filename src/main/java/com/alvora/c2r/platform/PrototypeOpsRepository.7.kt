package com.alvora.c2r.platform

import androidx.room.withTransaction
import java.util.Locale

// This file holds part 7 of 11 of the PrototypeOpsRepository class. It covers the
// field-test checkpoint and evidence recording paths and the session start.
// Members used here but declared in other parts:
//   private val FIELD_TEST_MEASURED_EVENT_TYPES: Set<String>
//   private suspend fun publishUiState()
//   private suspend fun publishFieldTestProgress(sessionId: String, path: String, targetPeerNodeId: String, localRole: String, active: Boolean, stage: String, status: String, atEpochMillis: Long)
//   private fun fieldTestEvent(eventType: String, summary: String, recordId: String?, atEpochMillis: Long, eventId: String? = null): PrototypeFieldTestEventEntity
class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val clock: () -> Long,
) : AutoCloseable {
    private val dao = database.opsDao()

    suspend fun recordFieldCheckpoint(summary: String) {
        val now = clock()
        database.withTransaction {
            // A blank or whitespace-only summary becomes the default text, and any summary is cut
            // to 160 characters.
            dao.insertFieldTestEvent(
                fieldTestEvent(
                    eventType = "MANUAL_CHECKPOINT",
                    summary = summary.trim().ifBlank { "manual field-test checkpoint" }.take(160),
                    recordId = null,
                    atEpochMillis = now,
                )
            )
        }
        // Published only after the transaction has finished, so the UI reads the committed
        // checkpoint.
        publishUiState()
    }

    suspend fun beginFieldTestSession(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
    ) {
        // Show the session as live with a "starting" stage; nothing is persisted here.
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                sessionId = sessionId,
                testPath = cleanFieldTestPath(path),
                targetPeerNodeId = targetPeerNodeId,
                localRole = cleanFieldTestRole(localRole),
                active = true,
                stageName = "starting",
                statusMessage = "starting",
                updatedAtEpochMillis = clock(),
            )
        )
    }

    suspend fun recordFieldTestEvidence(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
        eventType: String,
        sequence: Int,
        detail: String?,
        stage: String,
    ) {
        // Out-of-range sequences throw IllegalArgumentException before anything is read, written
        // or published.
        require(sequence in 1..100) { "field-test sequence must be in 1..100" }
        // Locale.ROOT keeps the uppercasing independent of the device locale, so " probe_sent "
        // always compares as "PROBE_SENT" against the allowed set.
        val cleanType = eventType.trim().uppercase(Locale.ROOT)
        require(cleanType in FIELD_TEST_MEASURED_EVENT_TYPES) {
            "unsupported measured field-test event"
        }
        // One timestamp is shared by the stored event and the progress snapshot so the two line
        // up.
        val now = clock()
        // The id is derived from session, type and sequence rather than freshly generated.
        val eventId = deterministicFieldTestEventId(sessionId, cleanType, sequence)
        val summary = buildFieldTestSummary(
            path,
            localRole,
            sequence,
            targetPeerNodeId,
            detail,
        )
        dao.insertFieldTestEvent(
            fieldTestEvent(
                eventType = cleanType,
                summary = summary,
                recordId = sessionId,
                atEpochMillis = now,
                eventId = eventId,
            )
        )
        // Refresh the live progress snapshot for this session.
        publishFieldTestProgress(
            sessionId = sessionId,
            path = path,
            targetPeerNodeId = targetPeerNodeId,
            localRole = localRole,
            active = true,
            stage = stage,
            status = stage,
            atEpochMillis = now,
        )
        publishUiState()
    }

}
