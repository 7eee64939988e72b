/*
 * Turns a local snapshot of ops records and mission delivery receipts into one JSON upload string,
 * and reports which record IDs that string carried. build filters and de-duplicates three inputs:
 * server-text messages, inbound server-text records that become delivery receipts, and mission
 * receipts that pass format checks. Their IDs are hashed into client_data_version. The same lists
 * become the messages and receipts arrays, placed beside a gateway status object. The returned ID
 * sets name exactly the records this payload contains.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the server chat upload payload (messages and receipts) from one
 * local snapshot.
 */
internal object PrototypeServerChatUploadPayloadBuilder {
    /**
     * Output depends only on the arguments, and every object is an insertion-ordered linkedMapOf,
     * so identical inputs produce identical JSON text.
     */
    fun build(
        gatewayNodeId: String,
        gatewayLabel: String,
        gatewayMetadata: PrototypeNodeMetadata,
        inventoryVersion: String,
        records: List<PrototypeOpsRecordEntity>,
        deliveryReceiptRecords: List<PrototypeOpsRecordEntity>,
        nowEpochMillis: Long,
        missionDeliveryReceipts: List<PrototypeMissionDeliveryReceipt> = emptyList(),
    ): PrototypeServerChatUploadBatch {
        // Fails fast with IllegalArgumentException before any work, because the gateway ID is
        // written into the gateway object and hashed into every server-chat receipt ID.
        require(gatewayNodeId.isMissionIdentifier()) { "gateway node ID is invalid" }
        // SERVER_TEXT records of any direction become messages. The first record seen for each
        // recordId wins, and creation time with recordId as tie-breaker then gives a stable order.
        val messages = records
            .filter { it.kindCode == "SERVER_TEXT" }
            .distinctBy { it.recordId }
            .sortedWith(compareBy<PrototypeOpsRecordEntity> { it.createdAtEpochMillis }.thenBy { it.recordId })
        // A linked set keeps the sorted order, which matters because these IDs are joined in this
        // order into the version hash below.
        val messageRecordIds = messages.mapTo(linkedSetOf()) { it.recordId }
        // Receipts come from a separate list and must also be INBOUND. A record present in both
        // lists therefore appears once as a message and once as a receipt.
        val receiptRecords = deliveryReceiptRecords
            .filter { it.kindCode == "SERVER_TEXT" && it.directionCode == "INBOUND" }
            .distinctBy { it.recordId }
            .sortedWith(compareBy<PrototypeOpsRecordEntity> { it.createdAtEpochMillis }.thenBy { it.recordId })
        val receiptRecordIds = receiptRecords.mapTo(linkedSetOf()) { it.recordId }
        // Malformed mission receipts are dropped silently rather than failing the build, and a
        // zero or negative timestamp also drops a receipt. Unlike the two lists above, these keep
        // their input order.
        val missionReceiptRecords = missionDeliveryReceipts
            .filter {
                it.serverRecordId.isMissionIdentifier() &&
                    it.deliveredByNodeId.isMissionIdentifier() &&
                    SHA256_PATTERN.matches(it.missionBodySha256) &&
                    it.receiptType in MISSION_RECEIPT_TYPES &&
                    it.createdAtEpochMillis > 0L
            }
            // Keyed per receipt type so different receipts for the same
            // mission and node are all kept.
            .distinctBy { "${it.serverRecordId}|${it.deliveredByNodeId}|${it.receiptType}" }
        // Collects only serverRecordId. Two receipt types for the same mission collapse to one
        // entry here, even though both stay in missionReceiptRecords and both are uploaded.
        val missionReceiptIds = missionReceiptRecords
            .mapTo(linkedSetOf()) { it.serverRecordId }
        // The version covers IDs only, not bodies or timestamps, so editing a message body leaves
        // it unchanged. SHA-256 gives 64 hex characters and take(48) keeps 48, so the result is
        // the c2r-chat- prefix plus 48 hex digits. Empty lists still contribute their separators:
        // inventory "v1" with nothing else hashes "v1|||".
        val snapshotVersion =
            "c2r-chat-${sha256Hex(buildString {
                append(inventoryVersion)
                append('|')
                append(messageRecordIds.joinToString("|"))
                append('|')
                append(receiptRecordIds.joinToString("|"))
                append('|')
                append(missionReceiptIds.joinToString("|"))
            }).take(48)}"
        // Coordinates and heading are read from the normalized copy, so the presence flags and the
        // optional lat, lon and heading fields below always agree.
        val cleanMetadata = gatewayMetadata.normalized()
        val payload = JsonObject(
            linkedMapOf<String, JsonElement>(
                "cluster_id" to JsonPrimitive("c2r-prototype"),
                "payload_mode" to JsonPrimitive(
                    if (messages.isEmpty() && receiptRecords.isEmpty() && missionReceiptRecords.isEmpty()) {
                        "version_check"
                    } else {
                        "full_snapshot"
                    },
                ),
                "client_data_version" to JsonPrimitive(snapshotVersion),
                "gateway_node_id" to JsonPrimitive(gatewayNodeId),
                "gateway" to JsonObject(
                    linkedMapOf<String, JsonElement>(
                        "node_id" to JsonPrimitive(gatewayNodeId),
                        "name" to JsonPrimitive(gatewayLabel.take(160)),
                        "role" to JsonPrimitive(cleanMetadata.roleCode),
                        "time" to JsonPrimitive(nowEpochMillis),
                        // Fixed values: chat polling reports no battery telemetry.
                        "battery" to JsonPrimitive(0),
                        "low_power" to JsonPrimitive(false),
                        "internet_validated" to JsonPrimitive(true),
                        "gateway_server_status" to JsonPrimitive("poll"),
                        "location_available" to JsonPrimitive(
                            cleanMetadata.latitude != null && cleanMetadata.longitude != null,
                        ),
                        "compass_capable" to JsonPrimitive(
                            cleanMetadata.headingDegrees != null,
                        ),
                        "heading_available" to JsonPrimitive(
                            cleanMetadata.headingDegrees != null,
                        ),
                    ).apply {
                        // Keys are added only when a value exists, so absent coordinates leave lat
                        // and lon out instead of writing null.
                        cleanMetadata.latitude?.let { put("lat", JsonPrimitive(it)) }
                        cleanMetadata.longitude?.let { put("lon", JsonPrimitive(it)) }
                        cleanMetadata.headingDegrees?.let { headingDegrees ->
                            put("heading_degrees", JsonPrimitive(headingDegrees))
                            // The heading timestamp is the build time, not a sensor reading time.
                            // The source and freshness values that follow are fixed strings.
                            put(
                                "heading_timestamp_wall_utc_ms",
                                JsonPrimitive(nowEpochMillis),
                            )
                            put("heading_source", JsonPrimitive("rotation_vector"))
                            put("heading_freshness", JsonPrimitive("fresh"))
                        }
                    },
                ),
                "messages" to JsonArray(
                    messages.map { record ->
                        JsonObject(
                            linkedMapOf(
                                "id" to JsonPrimitive(record.recordId),
                                "type" to JsonPrimitive("TO_SERVER"),
                                "origin_node" to JsonPrimitive(record.originNodeId),
                                "origin_name" to JsonPrimitive(record.authorLabel.take(160)),
                                "target_node" to JsonPrimitive("SERVER"),
                                "target_name" to JsonPrimitive("Command Center"),
                                "title" to JsonPrimitive("Message To Server"),
                                "body" to JsonPrimitive(record.body),
                                "status" to JsonPrimitive("gateway_received"),
                                "priority" to JsonPrimitive(85),
                                "location_available" to JsonPrimitive(false),
                                "route_trace" to JsonPrimitive(""),
                                "created_at" to JsonPrimitive(record.createdAtEpochMillis),
                                "last_status_at" to JsonPrimitive(record.updatedAtEpochMillis),
                            ),
                        )
                    },
                ),
                "receipts" to JsonArray(
                    receiptRecords.map { record ->
                        JsonObject(
                            linkedMapOf(
                                "id" to JsonPrimitive(
                                    "server-chat-delivered-" +
                                        sha256Hex("$gatewayNodeId|${record.recordId}")
                                            .take(32),
                                ),
                                "message_id" to JsonPrimitive(record.recordId),
                                "type" to JsonPrimitive("SERVER_CHAT_DELIVERED"),
                                "from_node" to JsonPrimitive(gatewayNodeId),
                                "to_node" to JsonPrimitive("SERVER"),
                                "message_hash" to JsonPrimitive(sha256Hex(record.body)),
                                "created_at" to JsonPrimitive(nowEpochMillis),
                            ),
                        )
                    } + missionReceiptRecords.map { receipt ->
                        JsonObject(
                            linkedMapOf(
                                "id" to JsonPrimitive(
                                    "mission-status-" +
                                        sha256Hex(
                                            "${receipt.deliveredByNodeId}|" +
                                                "${receipt.serverRecordId}|${receipt.receiptType}",
                                        ).take(32),
                                ),
                                "message_id" to JsonPrimitive(receipt.serverRecordId),
                                "type" to JsonPrimitive(receipt.receiptType),
                                "from_node" to JsonPrimitive(receipt.deliveredByNodeId),
                                "to_node" to JsonPrimitive("SERVER"),
                                "message_hash" to JsonPrimitive(receipt.missionBodySha256),
                                "created_at" to JsonPrimitive(receipt.createdAtEpochMillis),
                            ),
                        )
                    },
                ),
            ),
        )
        // The payload is serialized here to compact JSON text. The three ID sets are passed as
        // built, in the same order used for the version hash.
        return PrototypeServerChatUploadBatch(
            payloadJson = payload.toString(),
            uploadedMessageRecordIds = messageRecordIds,
            uploadedDeliveryReceiptRecordIds = receiptRecordIds,
            uploadedMissionDeliveryReceiptRecordIds = missionReceiptIds,
        )
    }

    /**
     * A new MessageDigest is obtained on each call, so no instance is shared between calls. Each
     * byte prints as two lowercase hex digits, negative bytes included, so the result is always 64
     * characters long.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
