package com.alvora.c2r.platform

import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import java.util.UUID

// Publishes field-test progress, maps stored records to message snapshots and direct frames, and
// builds ids and normalized bodies.
class PrototypeOpsRepository internal constructor(
    private val dao: PrototypeOpsDao,
    private val clock: () -> Long,
) : AutoCloseable {
    private suspend fun publishFieldTestProgress(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
        active: Boolean,
        stage: String,
        status: String,
        atEpochMillis: Long,
    ) {
        // Counts are rebuilt from all events stored for the session, so only events saved before
        // this call are included.
        val events = dao.fieldTestEventsForSession(sessionId)
        val counts = PrototypeFieldTestEvidenceProjection.from(events)
        // Status is cut to 160 characters.
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                sessionId,
                cleanFieldTestPath(path),
                targetPeerNodeId,
                cleanFieldTestRole(localRole),
                active,
                stage,
                status.take(160),
                counts.sent,
                counts.received,
                counts.originAckSent,
                counts.destinationAck,
                counts.transitAck,
                counts.forwarded,
                counts.forwardAck,
                counts.serverAck,
                counts.failed,
                atEpochMillis,
            ),
        )
    }

    private fun PrototypeOpsRecordEntity.toMessageSnapshot(): PrototypeMessageSnapshot {
        // Any code other than OUTBOUND or RELAY, including unknown ones, is shown as inbound.
        val direction =
            when (directionCode) {
                "OUTBOUND" -> PrototypeMessageDirection.OUTBOUND
                "RELAY" -> PrototypeMessageDirection.RELAY
                else -> PrototypeMessageDirection.INBOUND
            }
        return PrototypeMessageSnapshot(
            direction = direction,
            authorLabel =
                if (directionCode == "OUTBOUND") {
                    // Outbound records show the last 8 characters of the peer id, or "local queue"
                    // before any peer is set.
                    lastPeerNodeId?.takeLast(8) ?: "local queue"
                } else {
                    authorLabel
                },
            body = body,
            timestampEpochMillis = updatedAtEpochMillis,
            kindLabel = kindCode,
            deliveryStateLabel = deliveryStateCode,
            originNodeId = if (directionCode == "OUTBOUND") lastPeerNodeId else originNodeId,
        )
    }

    private fun PrototypeOpsRecordEntity.toFrame(): PrototypeDirectMessageFrame? {
        // An unknown kindCode, or a kind with no frame type, yields null instead of throwing.
        val type = runCatching { PrototypeRecordKind.valueOf(kindCode) }.getOrNull()?.toFrameType() ?: return null
        return PrototypeDirectMessageFrame(
            type = type,
            originNodeId = originNodeId,
            authorLabel = authorLabel,
            atEpochMillis = createdAtEpochMillis,
            messageId = recordId,
            body = body,
            hopCount = hopCount,
        )
    }

    private fun deliveryEvent(
        recordId: String,
        eventType: String,
        peerNodeId: String?,
        detail: String,
        atEpochMillis: Long,
    ): PrototypeDeliveryEventEntity =
        PrototypeDeliveryEventEntity(
            eventId = newId("event"),
            recordId = recordId,
            eventType = eventType,
            peerNodeId = peerNodeId,
            atEpochMillis = atEpochMillis,
            detail = detail.take(160),
        )

    private fun fieldTestEvent(
        eventType: String,
        summary: String,
        recordId: String?,
        atEpochMillis: Long,
        eventId: String = newId("field"),
    ): PrototypeFieldTestEventEntity =
        PrototypeFieldTestEventEntity(
            eventId = eventId,
            eventType = eventType,
            atEpochMillis = atEpochMillis,
            summary = summary.take(160),
            sessionRecordId = recordId,
        )

    /**
     * Gives ids like "event-5000-" plus 8 random UUID characters, so ids made in the same
     * millisecond still differ.
     */
    private fun newId(prefix: String): String = "$prefix-${clock()}-${UUID.randomUUID().toString().take(8)}"

    // Flattens line breaks and tabs to spaces and trims the body to at most 2048 UTF-8 bytes.
    private fun String.normalizedPrototypeBody(): String {
        var candidate = trim().replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
        // Drops one character at a time until the UTF-8 size is at most 2048 bytes. For example,
        // 1025 "é" characters take 2050 bytes, and one is dropped to reach 2048.
        while (candidate.toByteArray(Charsets.UTF_8).size > 2048) {
            candidate = candidate.dropLast(1)
        }
        // Trims again because cutting the end can leave a trailing space from a flattened line
        // break.
        return candidate.trim()
    }
}
