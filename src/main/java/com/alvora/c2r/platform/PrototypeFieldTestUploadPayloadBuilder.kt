/*
 * Turns locally logged field-test events into JSON upload batches. buildBatches first groups
 * events by recordId and sorts each group by time. buildSessionProjection then parses the summary
 * strings and builds one session object plus the projected events. A session is dropped when none
 * of its summaries parse or its earliest parsed role is "relay". The remaining sessions are sorted
 * by ID and chunked, and buildBatch serializes each chunk with a content-derived request ID and a
 * size check. Any failed require throws IllegalArgumentException, which stops the whole build
 * rather than skipping one session.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

internal object PrototypeFieldTestUploadPayloadBuilder {
    /**
     * A batch carries at most ten sessions, so 23 sessions become batches of 10, 10 and 3.
     */
    private const val MAX_SESSIONS_PER_BATCH = 10
    private const val SCHEMA_VERSION = 3

    /**
     * Path, role and peer cannot contain semicolons and sequence must be digits, while detail
     * takes everything up to the end of the string, semicolons included.
     */
    private val summaryPattern = Regex(
        "^v1;path=([^;]+);role=([^;]+);sequence=(\\d+);peer=([^;]+);detail=(.*)$"
    )

    /**
     * The session ID is kept beside the finished JSON so that batches can be sorted by it and
     * hashed with it.
     */
    private data class SessionProjection(
        val sessionId: String,
        val session: JsonObject,
        val events: List<JsonObject>
    )

    fun buildBatches(
        localNodeId: String,
        localNickname: String,
        appVersion: String,
        events: List<PrototypeFieldTestEventEntity>
    ): List<PrototypeFieldTestUploadBatch> {
        // The node ID is checked before any grouping, so an invalid ID throws even when the events
        // list is empty.
        requireValidIdentifier(localNodeId, "local node ID", 80)
        // Events without a recordId are skipped. Within a session, events are ordered by time with
        // eventId breaking ties, which decides which parseable summary becomes the primary.
        val projections = events
            .asSequence()
            .filter { it.recordId != null }
            .groupBy { requireNotNull(it.recordId) }
            .mapNotNull { (sessionId, sessionEvents) ->
                buildSessionProjection(
                    sessionId = sessionId,
                    localNodeId = localNodeId,
                    localNickname = localNickname,
                    appVersion = appVersion,
                    events = sessionEvents.sortedWith(
                        compareBy<PrototypeFieldTestEventEntity> {
                            it.atEpochMillis
                        }.thenBy { it.eventId }
                    )
                )
            }
            .sortedBy { it.sessionId }

        // chunked never yields an empty chunk, and an empty projection list gives no batches at
        // all.
        return projections.chunked(MAX_SESSIONS_PER_BATCH).map { sessions ->
            buildBatch(localNodeId, localNickname, sessions)
        }
    }

    private fun buildSessionProjection(
        sessionId: String,
        localNodeId: String,
        localNickname: String,
        appVersion: String,
        events: List<PrototypeFieldTestEventEntity>
    ): SessionProjection? {
        // An invalid session ID throws instead of dropping just this session.
        requireValidIdentifier(sessionId, "session ID", 96)
        // The primary is the earliest event whose summary parses, and its path, role and peer
        // describe the whole session.
        val parsed = events.mapNotNull { event -> parseSummary(event.summary)?.let { event to it } }
        val (_, primary) = parsed.firstOrNull() ?: return null
        if (primary.role == "relay") return null
        requireValidIdentifier(primary.peerNodeId, "peer node ID", 80)

        // Any role other than "sender", gateway included, puts the local node on the receiving
        // side.
        val localIsSender = primary.role == "sender"
        val senderNodeId = if (localIsSender) localNodeId else primary.peerNodeId
        val receiverNodeId = if (localIsSender) primary.peerNodeId else localNodeId
        // Unrecognised paths, "Direct" among them, fall through to DIRECT_NODE.
        val mode = when (primary.path) {
            "Passive" -> "PASSIVE_NODE"
            "Server ACK", "Passive Server ACK" -> "SERVER_ROUND_TRIP"
            else -> "DIRECT_NODE"
        }
        // In server round trips the gateway is the local node when it logged as gateway, and the
        // peer otherwise. For other modes the gateway is an empty string.
        val gatewayNodeId = when {
            mode == "SERVER_ROUND_TRIP" && primary.role == "gateway" -> localNodeId
            mode == "SERVER_ROUND_TRIP" -> primary.peerNodeId
            else -> ""
        }

        // The start time spans every event of the session, including those whose summary did not
        // parse. Grouping guarantees the list is non-empty, so minOf cannot throw.
        val sessionStartedAt = events.minOf { it.atEpochMillis }
        // The last SESSION_OUTCOME gives the end time, and without one ended_at_ms is left out of
        // the session.
        val outcomeAt = events.lastOrNull { it.eventTypeCode == "SESSION_OUTCOME" }
            ?.atEpochMillis
        // Insertion order is kept because the session's text form feeds the request ID hash, so
        // reordering keys changes the ID.
        val session = linkedMapOf<String, JsonElement>(
            "session_id" to JsonPrimitive(sessionId),
            "test_mode" to JsonPrimitive(mode),
            "sender_node_id" to JsonPrimitive(senderNodeId),
            "sender_nickname" to JsonPrimitive(if (localIsSender) localNickname.take(120) else ""),
            "receiver_node_id" to JsonPrimitive(receiverNodeId),
            "receiver_nickname" to JsonPrimitive(if (!localIsSender) localNickname.take(120) else ""),
            "gateway_node_id" to JsonPrimitive(gatewayNodeId),
            "expected_hops" to JsonPrimitive(if (mode == "PASSIVE_NODE") 2 else 1),
            "planned_messages" to JsonPrimitive(100),
            "transport" to JsonPrimitive("WIFI_DIRECT"),
            "app_version" to JsonPrimitive(appVersion.take(40)),
            "environment" to JsonPrimitive("android-c2r-prototype"),
            "notes" to JsonPrimitive("C2R local evidence upload; raw coordinates omitted"),
            "started_at_ms" to JsonPrimitive(sessionStartedAt)
        )
        outcomeAt?.let { session["ended_at_ms"] = JsonPrimitive(it) }

        // Events whose summary parses are projected directly, even SESSION_OUTCOME ones. An
        // outcome without a parseable summary borrows the primary's metadata, and every other
        // event is dropped.
        val uploadEvents = events.mapNotNull { event ->
            val eventSummary = parseSummary(event.summary)
            when {
                eventSummary != null -> projectEvent(event, eventSummary, localNodeId, localNickname)
                event.eventTypeCode == "SESSION_OUTCOME" ->
                    projectOutcomeEvent(event, primary, localNodeId, localNickname)
                else -> null
            }
        }
        if (uploadEvents.isEmpty()) return null

        return SessionProjection(sessionId = sessionId, session = JsonObject(session), events = uploadEvents)
    }

    private fun projectEvent(
        event: PrototypeFieldTestEventEntity,
        metadata: ParsedSummary,
        localNodeId: String,
        localNickname: String
    ): JsonObject {
        val serverEventType = toServerEventType(event.eventTypeCode, metadata.path, metadata.role)
        // Only the four failure codes set error_code, and all other events send an empty string.
        val errorCode = event.eventTypeCode.takeIf {
            it in setOf(FIELD_TEST_SEND_FAILED, FIELD_TEST_TIMEOUT, "SERVER_ACK_TIMEOUT", "SERVER_UPLOAD_FAILED")
        }.orEmpty()
        return JsonObject(
            linkedMapOf(
                "event_id" to JsonPrimitive(event.eventId),
                "session_id" to JsonPrimitive(requireNotNull(event.recordId)),
                "sequence" to JsonPrimitive(metadata.sequence),
                "attempt" to JsonPrimitive(1),
                "event_type" to JsonPrimitive(serverEventType),
                "actor_node_id" to JsonPrimitive(localNodeId),
                "actor_nickname" to JsonPrimitive(localNickname.take(120)),
                "logger_node_id" to JsonPrimitive(localNodeId),
                "evidence_origin" to JsonPrimitive("ORIGINAL_LOCAL"),
                "peer_node_id" to JsonPrimitive(metadata.peerNodeId),
                "peer_nickname" to JsonPrimitive(""),
                "event_time_ms" to JsonPrimitive(event.atEpochMillis),
                "transport" to JsonPrimitive("WIFI_DIRECT"),
                "error_code" to JsonPrimitive(errorCode),
                "details" to JsonObject(
                    mapOf(
                        "original_event_type" to JsonPrimitive(event.eventTypeCode),
                        "path" to JsonPrimitive(metadata.path),
                        "local_role" to JsonPrimitive(metadata.role),
                        "detail" to JsonPrimitive(metadata.detail.take(160))
                    )
                )
            )
        )
    }

    /**
     * Sequence 0 lies outside the 1..100 range that parsed summaries allow. The raw outcome
     * summary, cut to 160 characters, goes into details as "result".
     */
    private fun projectOutcomeEvent(
        event: PrototypeFieldTestEventEntity,
        metadata: ParsedSummary,
        localNodeId: String,
        localNickname: String
    ): JsonObject = JsonObject(
        linkedMapOf(
            "event_id" to JsonPrimitive(event.eventId),
            "session_id" to JsonPrimitive(requireNotNull(event.recordId)),
            "sequence" to JsonPrimitive(0),
            "attempt" to JsonPrimitive(1),
            "event_type" to JsonPrimitive("SESSION_END"),
            "actor_node_id" to JsonPrimitive(localNodeId),
            "actor_nickname" to JsonPrimitive(localNickname.take(120)),
            "logger_node_id" to JsonPrimitive(localNodeId),
            "evidence_origin" to JsonPrimitive("ORIGINAL_LOCAL"),
            "peer_node_id" to JsonPrimitive(metadata.peerNodeId),
            "peer_nickname" to JsonPrimitive(""),
            "event_time_ms" to JsonPrimitive(event.atEpochMillis),
            "transport" to JsonPrimitive("WIFI_DIRECT"),
            "error_code" to JsonPrimitive(""),
            "details" to JsonObject(
                mapOf(
                    "original_event_type" to JsonPrimitive(event.eventTypeCode),
                    "path" to JsonPrimitive(metadata.path),
                    "local_role" to JsonPrimitive(metadata.role),
                    "result" to JsonPrimitive(event.summary.take(160))
                )
            )
        )
    )

    private fun buildBatch(
        localNodeId: String,
        localNickname: String,
        sessions: List<SessionProjection>
    ): PrototypeFieldTestUploadBatch {
        val uploadEvents = sessions.flatMap { it.events }
        // The creation time is the latest event time in the batch, read back from the projected
        // JSON. Every chunk holds at least one session with at least one event, so maxOf has
        // input.
        val clientCreated = uploadEvents.maxOf { it.getValue("event_time_ms").jsonPrimitive.content.toLong() }
        // The request id is derived from the batch content, so re-uploading the same batch yields the same id.
        val identity = buildString {
            // The untruncated node ID and nickname are hashed, followed by sessions and events in
            // batch order, so the same sessions in the same order reproduce the same ID.
            append(localNodeId).append('|').append(localNickname)
            sessions.forEach { append('|').append(it.sessionId).append('|').append(it.session) }
            uploadEvents.forEach { append('|').append(it) }
        }
        // The 48 hex characters are the first 24 bytes of the digest.
        val requestId = "c2r-ft-${sha256Hex(identity).take(48)}"
        val payload = JsonObject(
            linkedMapOf(
                "schema_version" to JsonPrimitive(SCHEMA_VERSION),
                "request_id" to JsonPrimitive(requestId),
                "coordinate_mode" to JsonPrimitive("DERIVED_ONLY"),
                "client_created_ms" to JsonPrimitive(clientCreated),
                "uploader" to JsonObject(
                    mapOf(
                        "node_id" to JsonPrimitive(localNodeId),
                        "nickname" to JsonPrimitive(localNickname.take(120))
                    )
                ),
                "sessions" to JsonArray(sessions.map { it.session }),
                "events" to JsonArray(uploadEvents)
            )
        )
        val body = payload.toString()
        // The limit applies to the UTF-8 byte length, 2 * 1024 * 1024 = 2,097,152 bytes. Chunking
        // by session count does not bound size, so a large batch throws here.
        require(body.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024) {
            "field-test upload exceeds server payload limit"
        }
        return PrototypeFieldTestUploadBatch(
            requestId,
            body,
            sessions.size,
            uploadEvents.size
        )
    }

    private fun parseSummary(value: String): ParsedSummary? {
        val result = summaryPattern.matchEntire(value) ?: return null
        // A sequence outside 1..100, or too long for an Int, rejects the whole summary, so
        // "sequence=0" and "sequence=101" both return null.
        val sequence = result.groupValues[3].toIntOrNull()?.takeIf { it in 1..100 } ?: return null
        return ParsedSummary(
            path = result.groupValues[1],
            role = result.groupValues[2],
            sequence = sequence,
            peerNodeId = result.groupValues[4],
            detail = result.groupValues[5]
        )
    }

    private fun requireValidIdentifier(value: String, label: String, maximumLength: Int) {
        // isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
        require(value.isNotBlank() && value.length <= maximumLength) { "$label is outside server limits" }
        require(value.all { it.isLetterOrDigit() || it in "_.:@-" }) { "$label contains unsupported characters" }
    }

    /**
     * The first matching case wins. DESTINATION_ACK_RECEIVED on a path other than "Direct", or
     * SERVER_ACK_RECEIVED for a non-gateway role, keeps its original code through else.
     */
    private fun toServerEventType(eventType: String, path: String, role: String): String = when {
        eventType == "DESTINATION_ACK_RECEIVED" && path == "Direct" -> "ACK_RECEIVED"
        eventType == "SERVER_ACK_RECEIVED" && role == "gateway" -> "SERVER_ACCEPTED"
        eventType == "TRANSIT_ACK_RECEIVED" -> "RETURN_HOP_RECEIVE"
        eventType == FIELD_TEST_ACK_SENT -> "ACK_SENT"
        eventType == "FORWARD_ACK_RECEIVED" -> "ACK_RECEIVED"
        eventType == "FORWARD_SENT" -> "SEND_ACCEPTED"
        eventType == "SERVER_ACK_TIMEOUT" -> "TIMEOUT"
        eventType == "SERVER_UPLOAD_FAILED" -> "ERROR"
        else -> eventType
    }

    /**
     * Each digest byte is written as two lowercase hex digits, giving 64 characters for SHA-256.
     */
    private fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

    /**
     * These are the five capture groups of summaryPattern, with sequence already checked to lie in
     * 1..100.
     */
    private data class ParsedSummary(
        val path: String,
        val role: String,
        val sequence: Int,
        val peerNodeId: String,
        val detail: String
    )
}
