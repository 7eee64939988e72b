/*
 * Turns a list of field test events into per-stage probe counts. Each stage matches a set of event
 * type codes, and older ACK_RECEIVED events also count toward the destination or transit stage
 * when their summary names the matching path. Every count is of distinct probe numbers, so
 * repeated events for one probe count once.
 */
package com.alvora.c2r.platform

object PrototypeFieldTestEvidenceProjection {
    /**
     * These codes share one count, so a probe with both a send failure and a timeout counts once.
     */
    private val failedTypes =
        setOf(
            FIELD_TEST_SEND_FAILED,
            FIELD_TEST_TIMEOUT,
            "SERVER_ACK_TIMEOUT",
            "SERVER_UPLOAD_FAILED",
        )

    /**
     * Example: send events with ids run-3, run-3 and run-x give sent = 1, since the duplicate
     * collapses and "x" does not parse; an id with no '-' yields an empty suffix and is dropped.
     */
    fun from(events: List<PrototypeFieldTestEventEntity>): PrototypeFieldTestEvidenceCounts {
        // Counts distinct sequence numbers (the event id suffix after the last '-') in 1..100.
        fun countDistinctSequences(
            types: Set<String>,
            legacyAckPath: String? = null,
        ): Int =
            events
                .asSequence()
                .filter {
                    // A legacy event matches only when a path is given and its summary holds
                    // "path=<path>;" with the trailing semicolon.
                    it.eventTypeCode in types ||
                        (
                            it.eventTypeCode == "ACK_RECEIVED" &&
                                legacyAckPath != null &&
                                it.summary.contains("path=$legacyAckPath;")
                        )
                }.mapNotNull { it.eventId.substringAfterLast('-', "").toIntOrNull() }
                .filter { it in 1..SimpleV1FieldTestLimits.PROBE_COUNT }
                .distinct()
                .count()
                .coerceIn(0, SimpleV1FieldTestLimits.PROBE_COUNT)
        // Each field scans the whole list again, so this makes nine passes over the events.
        return PrototypeFieldTestEvidenceCounts(
            sent = countDistinctSequences(setOf(FIELD_TEST_SEND)),
            received = countDistinctSequences(setOf(FIELD_TEST_RECEIVE)),
            originAckSent = countDistinctSequences(setOf(FIELD_TEST_ACK_SENT)),
            destinationAck = countDistinctSequences(setOf("DESTINATION_ACK_RECEIVED"), legacyAckPath = "Direct"),
            transitAck = countDistinctSequences(setOf("TRANSIT_ACK_RECEIVED"), legacyAckPath = "Server ACK"),
            forwarded = countDistinctSequences(setOf("FORWARD_SENT")),
            forwardAck = countDistinctSequences(setOf("FORWARD_ACK_RECEIVED")),
            serverAck = countDistinctSequences(setOf("SERVER_ACK_RECEIVED")),
            failed = countDistinctSequences(failedTypes),
        )
    }
}
