/*
 * Keeps one server-issued rescue mission in private SharedPreferences and builds delivery and
 * lifecycle receipts from it. recordInbound stores an assignment if the revision policy accepts
 * it, and it resets the lifecycle state. loadActive and transitionActive read that mission back
 * and hide it once it expires or its status stops being active. pendingDeliveryReceipts merges
 * three sources: the stored mission's delivery receipt, its latest lifecycle receipt, and receipts
 * relayed from other nodes, which enqueueRelayedReceipt appends as pipe-joined strings.
 * markDeliveryReceiptSubmitted flags one server record id as sent and drops its relayed entries.
 */
package com.alvora.c2r.platform

import android.content.Context
import java.security.MessageDigest

@Deprecated(
    message = "Legacy compatibility store; new mission authority belongs in Room.",
    level = DeprecationLevel.WARNING,
)
internal class PrototypeRescueMissionStore(
    context: Context,
    private val localNodeId: String,
) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadActive(nowEpochMillis: Long = System.currentTimeMillis()): PrototypeServerMissionAssignment? {
        // A missing status defaults to ASSIGNED, so a freshly recorded mission counts as active
        // before any transition.
        if (!PrototypeMissionLifecyclePolicy.isActive(preferences.getString(KEY_LIFECYCLE_STATUS, PrototypeMissionLifecyclePolicy.ASSIGNED).orEmpty())) {
            return null
        }
        val mission = loadStored(nowEpochMillis) ?: return null
        // The expiry check is strict: with expiresAt 1000 and now 1000, the result is null.
        return mission.takeIf { nowEpochMillis < it.expiresAtEpochMillis }
    }

    private fun loadStored(nowEpochMillis: Long = System.currentTimeMillis()): PrototypeServerMissionAssignment? {
        val serverRecordId = preferences.getString(KEY_SERVER_RECORD_ID, "").orEmpty()
        val missionJson = preferences.getString(KEY_MISSION_JSON, "").orEmpty()
        if (serverRecordId.isBlank() || missionJson.isBlank()) {
            return null
        }

        // allowExpired = true lets expired missions still load for receipts and revision checks,
        // and only loadActive filters them out.
        return PrototypeRescueMissionParser.parseEnvelope(
            serverRecordId = serverRecordId,
            missionJson = missionJson,
            localNodeId = localNodeId,
            nowEpochMillis = nowEpochMillis,
            allowExpired = true,
        ).also {
            if (it == null) {
                // An envelope that no longer parses wipes the whole preferences file, relayed
                // receipts included, so later reads start empty.
                preferences.edit().clear().apply()
            }
        }
    }

    fun recordInbound(
        assignment: PrototypeServerMissionAssignment,
        sourceGatewayNodeId: String? = null,
    ): Boolean {
        // loadStored includes expired missions, so an incoming assignment is still compared
        // against an expired one.
        val current = loadStored()
        if (current != null && !PrototypeMissionRevisionPolicy.shouldAccept(current, assignment)) {
            return false
        }
        // A new mission resets the status to ASSIGNED, removes the timestamp and clears both
        // submitted flags, which makes both receipts pending again, while relayed receipts are
        // kept.
        preferences.edit()
            .putString(KEY_SERVER_RECORD_ID, assignment.serverRecordId)
            .putString(KEY_MISSION_JSON, assignment.missionEnvelopeJson)
            .putString(KEY_SOURCE_GATEWAY_NODE_ID, sourceGatewayNodeId.orEmpty())
            .putString(KEY_LIFECYCLE_STATUS, PrototypeMissionLifecyclePolicy.ASSIGNED)
            .remove(KEY_LIFECYCLE_AT)
            .putBoolean(KEY_RECEIPT_SUBMITTED, false)
            .putBoolean(KEY_LIFECYCLE_RECEIPT_SUBMITTED, false)
            .apply()
        return true
    }

    fun transitionActive(
        status: PrototypeMissionLifecycleStatus,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): PrototypeMissionLifecycleTransition? {
        val mission = loadActive(nowEpochMillis) ?: return null
        val current = preferences.getString(KEY_LIFECYCLE_STATUS, PrototypeMissionLifecyclePolicy.ASSIGNED).orEmpty()
        // A refused transition returns null and writes nothing.
        if (!PrototypeMissionLifecyclePolicy.canTransition(current, status, allowLegacyCompletionShortcut = true)) {
            return null
        }
        // recordInbound stores an absent gateway as an empty string, and this turns it back into
        // null.
        val upstreamNodeId = preferences.getString(KEY_SOURCE_GATEWAY_NODE_ID, "").orEmpty().ifBlank { null }
        // Only the lifecycle flag is cleared, so pendingLifecycleReceipt reports the new status
        // while the delivery receipt's flag is left as it was.
        preferences.edit()
            .putString(KEY_LIFECYCLE_STATUS, status.persistedCode)
            .putLong(KEY_LIFECYCLE_AT, nowEpochMillis)
            .putBoolean(KEY_LIFECYCLE_RECEIPT_SUBMITTED, false)
            .apply()
        return PrototypeMissionLifecycleTransition(
            assignment = mission,
            status = status,
            sourceGatewayNodeId = upstreamNodeId,
            receipt = PrototypeMissionDeliveryReceipt(
                serverRecordId = mission.serverRecordId,
                missionBodySha256 = mission.missionEnvelopeJson.sha256Hex(),
                deliveredByNodeId = localNodeId,
                receiptType = status.receiptType,
                createdAtEpochMillis = nowEpochMillis,
            ),
        )
    }

    fun pendingDeliveryReceipt(): PrototypeMissionDeliveryReceipt? {
        // createdAt is the current time, so each call produces a fresh timestamp for the same
        // mission.
        if (preferences.getBoolean(KEY_RECEIPT_SUBMITTED, false)) return null
        val mission = loadStored() ?: return null
        return PrototypeMissionDeliveryReceipt(
            serverRecordId = mission.serverRecordId,
            missionBodySha256 = mission.missionEnvelopeJson.sha256Hex(),
            deliveredByNodeId = localNodeId,
            createdAtEpochMillis = System.currentTimeMillis(),
        )
    }

    fun pendingDeliveryReceipts(): List<PrototypeMissionDeliveryReceipt> {
        val storedDeliveryReceipt = pendingDeliveryReceipt()
        val pendingLifecycleReceipt = pendingLifecycleReceipt()
        // Stored as serverRecordId|deliveredByNodeId|sha256|receiptType|createdAt; the three-field form is legacy.
        val relayedReceipts = preferences.getStringSet(KEY_RELAYED_RECEIPTS, emptySet()).orEmpty().mapNotNull { encoded ->
            val parts = encoded.split('|')
            val hasLegacyReceiptFormat = parts.size == 3
            // Entries with 3 or 5 fields are accepted and 4 fields are rejected. A legacy 3-field
            // entry gets the assignment-delivered type and the current time.
            val hasCurrentReceiptFormat = parts.size in setOf(3, 5)
            if (!hasCurrentReceiptFormat || !parts[0].isMissionIdentifier() || !parts[1].isMissionIdentifier() || !SHA256_PATTERN.matches(parts[2])) {
                null
            } else PrototypeMissionDeliveryReceipt(
                serverRecordId = parts[0],
                deliveredByNodeId = parts[1],
                missionBodySha256 = parts[2],
                receiptType = parts.getOrElse(3) { MISSION_ASSIGNMENT_DELIVERED },
                createdAtEpochMillis = if (hasLegacyReceiptFormat) System.currentTimeMillis() else parts.getOrNull(4)?.toLongOrNull() ?: return@mapNotNull null,
            )
        }.filter { it.receiptType in MISSION_RECEIPT_TYPES && it.createdAtEpochMillis > 0 }
        // Local receipts come first, so when record, node and type match they win over relayed
        // ones, and the result is capped at 20.
        return listOfNotNull(storedDeliveryReceipt, pendingLifecycleReceipt).plus(relayedReceipts).distinctBy {
            "${it.serverRecordId}|${it.deliveredByNodeId}|${it.receiptType}"
        }.take(20)
    }

    private fun pendingLifecycleReceipt(): PrototypeMissionDeliveryReceipt? {
        if (preferences.getBoolean(KEY_LIFECYCLE_RECEIPT_SUBMITTED, false)) return null
        // A persisted code that matches no status entry yields no lifecycle receipt.
        val status = PrototypeMissionLifecycleStatus.entries.firstOrNull {
            it.persistedCode == preferences.getString(KEY_LIFECYCLE_STATUS, PrototypeMissionLifecyclePolicy.ASSIGNED)
        } ?: return null
        val mission = loadStored() ?: return null
        // A zero timestamp means there was no transition since recordInbound, so no lifecycle
        // receipt is built.
        val timestamp = preferences.getLong(KEY_LIFECYCLE_AT, 0L).takeIf { it > 0 } ?: return null
        return PrototypeMissionDeliveryReceipt(
            serverRecordId = mission.serverRecordId,
            missionBodySha256 = mission.missionEnvelopeJson.sha256Hex(),
            deliveredByNodeId = localNodeId,
            receiptType = status.receiptType,
            createdAtEpochMillis = timestamp,
        )
    }

    fun enqueueRelayedDeliveryReceipt(serverRecordId: String, deliveredByNodeId: String, missionJson: String) {
        // Only the SHA-256 of the mission JSON is kept in the receipt, not the body itself.
        enqueueRelayedReceipt(PrototypeMissionDeliveryReceipt(serverRecordId, missionJson.sha256Hex(), deliveredByNodeId))
    }

    fun enqueueRelayedReceipt(receipt: PrototypeMissionDeliveryReceipt) {
        // Invalid receipts are dropped silently using the same checks the reader applies, so every
        // stored entry reads back in the five-field form.
        if (!receipt.serverRecordId.isMissionIdentifier() || !receipt.deliveredByNodeId.isMissionIdentifier() ||
            !receipt.missionBodySha256.matches(SHA256_PATTERN) || receipt.receiptType !in MISSION_RECEIPT_TYPES ||
            receipt.createdAtEpochMillis <= 0L
        ) return
        val encoded = listOf(
            receipt.serverRecordId,
            receipt.deliveredByNodeId,
            receipt.missionBodySha256,
            receipt.receiptType,
            receipt.createdAtEpochMillis,
        ).joinToString("|")
        // This is a read-modify-write of the whole set, and an identical encoded string is stored
        // once.
        preferences.edit()
            .putStringSet(KEY_RELAYED_RECEIPTS, preferences.getStringSet(KEY_RELAYED_RECEIPTS, emptySet()).orEmpty() + encoded)
            .apply()
    }

    fun markDeliveryReceiptSubmitted(serverRecordId: String) {
        preferences.edit().apply {
            // Flags are set only when the id matches the stored mission, while relayed entries are
            // removed by prefix either way.
            if (preferences.getString(KEY_SERVER_RECORD_ID, "") == serverRecordId) {
                putBoolean(KEY_RECEIPT_SUBMITTED, true)
                putBoolean(KEY_LIFECYCLE_RECEIPT_SUBMITTED, true)
            }
            // The prefix includes the pipe, so id "abc" does not remove entries for "abcd".
            putStringSet(KEY_RELAYED_RECEIPTS, preferences.getStringSet(KEY_RELAYED_RECEIPTS, emptySet()).orEmpty()
                .filterNot { it.startsWith("$serverRecordId|") }.toSet())
        }.apply()
    }

    /**
     * Each byte becomes two lowercase hex characters, giving 64 characters that SHA256_PATTERN
     * checks against.
     */
    private fun String.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

    private companion object {
        /**
         * Renaming this file leaves existing stored missions and receipts unreachable.
         */
        const val PREFERENCES_NAME = "alvora_c2r_rescue_mission_v1"
        const val KEY_SERVER_RECORD_ID = "server_record_id"
        const val KEY_MISSION_JSON = "mission_json"
        const val KEY_SOURCE_GATEWAY_NODE_ID = "source_gateway_node_id"
        const val KEY_RECEIPT_SUBMITTED = "receipt_submitted"
        const val KEY_LIFECYCLE_STATUS = "lifecycle_status"
        const val KEY_LIFECYCLE_AT = "lifecycle_at"
        const val KEY_LIFECYCLE_RECEIPT_SUBMITTED = "lifecycle_receipt_submitted"
        const val KEY_RELAYED_RECEIPTS = "relayed_receipts"
    }
}
