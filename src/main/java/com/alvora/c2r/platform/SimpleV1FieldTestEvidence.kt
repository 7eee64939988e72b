/*
 * Holds the evidence event-type labels and derives a deterministic evidence ID from a session, an
 * event type and a sequence.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest
import java.util.Locale

const val FIELD_TEST_SEND = "SEND_ATTEMPT"
const val FIELD_TEST_RECEIVE = "RECEIVE"
const val FIELD_TEST_ACK_SENT = "ACK_SENT_TO_ORIGIN"
const val FIELD_TEST_SEND_FAILED = "SEND_FAILED"
const val FIELD_TEST_TIMEOUT = "TIMEOUT"

fun simpleV1FieldTestEvidenceId(
    sessionId: String,
    eventType: String,
    sequence: Int,
): String {
    require(sessionId.isNotBlank()) { "Field Test session ID is required" }
    require(eventType.isNotBlank()) { "Field Test event type is required" }
    require(sequence in 1..SimpleV1FieldTestLimits.PROBE_COUNT) {
        "Field Test sequence is outside 1..100"
    }
    // Trimming and uppercasing make " receive " and "RECEIVE" give the same ID, while the session
    // ID is used unchanged.
    val canonicalEventType = eventType.trim().uppercase(Locale.ROOT)
    val material = "$sessionId|$canonicalEventType|$sequence"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // Keeps 32 of the 64 hex digits and appends the sequence, so sequence 7 gives fte-<32 hex>-7.
    return "fte-${digest.take(32)}-$sequence"
}
