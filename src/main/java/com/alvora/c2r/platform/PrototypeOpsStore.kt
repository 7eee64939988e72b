/*
 * Opens the operations Room database and provides pure helpers around it. Frame types and record
 * kinds map both ways, and handshake, receipt and probe frames map to null. Field-test inputs are
 * normalized to fixed labels and packed into a truncated summary. Repeatable IDs come from SHA-256
 * hashes of the joined inputs, so the same event always gets the same ID.
 */
package com.alvora.c2r.platform

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alvora.c2r.runtime.PrototypeDirectMessageFrameType
import java.security.MessageDigest

/**
 * The application context keeps the database from holding a shorter-lived context, and write-ahead
 * logging lets reads run while a write is in progress.
 */
fun openPrototypeOpsDatabase(context: Context): PrototypeOpsDatabase {
    return Room.databaseBuilder(
        context.applicationContext,
        PrototypeOpsDatabase::class.java,
        PrototypeOpsDatabaseContract.DATABASE_NAME,
    ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING).build()
}
/**
 * Both mappings are exhaustive when expressions, so a new enum constant fails to compile until it
 * is handled here; every record kind survives a kind-to-frame-to-kind round trip.
 */
internal fun PrototypeDirectMessageFrameType.toRecordKind(): PrototypeRecordKind? {
    return when (this) {
        PrototypeDirectMessageFrameType.TEXT -> PrototypeRecordKind.TEXT
        PrototypeDirectMessageFrameType.SERVER_TEXT -> PrototypeRecordKind.SERVER_TEXT
        PrototypeDirectMessageFrameType.MISSION_ASSIGNMENT -> PrototypeRecordKind.MISSION_ASSIGNMENT
        PrototypeDirectMessageFrameType.MISSION_STATUS -> PrototypeRecordKind.MISSION_STATUS
        PrototypeDirectMessageFrameType.SERVER_RECEIPT -> PrototypeRecordKind.SERVER_RECEIPT
        PrototypeDirectMessageFrameType.SOS -> PrototypeRecordKind.SOS
        PrototypeDirectMessageFrameType.RESOURCE -> PrototypeRecordKind.RESOURCE
        PrototypeDirectMessageFrameType.HELLO,
        PrototypeDirectMessageFrameType.RECEIPT,
        PrototypeDirectMessageFrameType.READ_RECEIPT,
        PrototypeDirectMessageFrameType.FIELD_PROBE,
        PrototypeDirectMessageFrameType.FIELD_PROBE_ACK,
        PrototypeDirectMessageFrameType.FIELD_SERVER_ACK,
        -> null
    }
}

internal fun PrototypeRecordKind.toFrameType(): PrototypeDirectMessageFrameType {
    return when (this) {
        PrototypeRecordKind.TEXT -> PrototypeDirectMessageFrameType.TEXT
        PrototypeRecordKind.SERVER_TEXT -> PrototypeDirectMessageFrameType.SERVER_TEXT
        PrototypeRecordKind.MISSION_ASSIGNMENT -> PrototypeDirectMessageFrameType.MISSION_ASSIGNMENT
        PrototypeRecordKind.MISSION_STATUS -> PrototypeDirectMessageFrameType.MISSION_STATUS
        PrototypeRecordKind.SERVER_RECEIPT -> PrototypeDirectMessageFrameType.SERVER_RECEIPT
        PrototypeRecordKind.SOS -> PrototypeDirectMessageFrameType.SOS
        PrototypeRecordKind.RESOURCE -> PrototypeDirectMessageFrameType.RESOURCE
    }
}

fun cleanFieldTestPath(value: String): String {
    // Matching ignores case and surrounding spaces, so "  Server ACK " maps to "Server ACK";
    // anything unrecognized becomes "Direct".
    return when (value.trim().lowercase()) {
        "server", "server_ack", "server ack" -> "Server ACK"
        "passive" -> "Passive"
        "passive_server_ack", "passive server", "passive server ack" -> "Passive Server ACK"
        else -> "Direct"
    }
}

fun cleanFieldTestRole(value: String): String {
    // Unknown roles default to "sender".
    return when (value.trim().lowercase()) {
        "receiver" -> "receiver"
        "relay" -> "relay"
        "gateway" -> "gateway"
        else -> "sender"
    }
}

fun buildFieldTestSummary(
    path: String,
    role: String,
    sequence: Int,
    peerNodeId: String,
    detail: String,
): String {
    // For path "server", role "Relay", sequence 3, peer "n1" and detail "ok", this gives
    // "v1;path=Server ACK;role=relay;sequence=3;peer=n1;detail=ok"; peer is cut to 80 characters
    // and detail to 64.
    return buildString {
        append("v1;path=")
        append(cleanFieldTestPath(path))
        append(";role=")
        append(cleanFieldTestRole(role))
        append(";sequence=")
        append(sequence)
        append(";peer=")
        append(peerNodeId.take(80))
        append(";detail=")
        append(detail.take(64))
    }
}

fun deterministicFieldTestEventId(
    sessionId: String,
    eventType: String,
    sequence: Int,
): String {
    // Each digest byte becomes two lowercase hex digits, which makes 64 characters; only the first
    // 32 are kept, so sequence 7 gives "fte-", those 32 characters and "-7".
    val canonical = "$sessionId|$eventType|$sequence"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    return "fte-${digest.take(32)}-$sequence"
}

fun deterministicFieldTestOutcomeId(
    sessionId: String,
    status: String,
): String {
    // Only the status is trimmed, so " done" and "done" share an outcome ID; the ID keeps 40 hex
    // characters after "fto-".
    val canonical = "$sessionId|SESSION_OUTCOME|${status.trim()}"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    return "fto-${digest.take(40)}"
}
