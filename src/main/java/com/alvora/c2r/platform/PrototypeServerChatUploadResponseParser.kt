/*
 * Parses a chat-upload reply into a receipt of acknowledged record IDs, a sync receipt ID, inbound
 * server chat messages and rescue missions. The reply must have ok and received both true, or
 * parsing throws IllegalArgumentException. One update list, taken from server_messages or else
 * commands, feeds both the chat filter and the mission parser, so one item may yield either or
 * both. Entries that fail a check are dropped instead of failing the call.
 */
package com.alvora.c2r.platform

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object PrototypeServerChatUploadResponseParser {
    /**
     * The limit counts UTF-8 bytes, not characters, so 700 three-byte characters (2,100 bytes) are
     * rejected.
     */
    private const val MAX_SERVER_CHAT_BODY_BYTES = 2_000

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(
        responseBody: String,
        expectedRecordIds: Set<String>,
        localNodeId: String,
    ): PrototypeServerChatUploadReceipt {
        require(localNodeId.isMissionIdentifier()) { "local node ID is invalid" }
        val response = json.parseToJsonElement(responseBody).jsonObject
        // A missing or non-boolean ok counts as failure, and the server's error text becomes the
        // exception message when present.
        if (response["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw IllegalArgumentException(
                response["error"]?.jsonPrimitive?.contentOrNull ?: "server rejected chat upload",
            )
        }
        require(response["received"]?.jsonPrimitive?.booleanOrNull == true) {
            "server did not confirm receipt"
        }
        // An ack counts only if its ID was in this upload and its status is exactly
        // external_acknowledged; non-object acks are skipped.
        val accepted = response["message_acks"]?.jsonArray.orEmpty()
            .mapNotNull { ack ->
                val object_ = runCatching { ack.jsonObject }.getOrNull() ?: return@mapNotNull null
                val messageId = object_["message_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val status = object_["status"]?.jsonPrimitive?.contentOrNull.orEmpty()
                messageId.takeIf {
                    it in expectedRecordIds && status == "external_acknowledged"
                }
            }
            .toSet()
        // A malformed update list is ignored rather than failing the whole upload.
        val commands = response["server_messages"] ?: response["commands"]
        val updates = runCatching { commands?.jsonArray.orEmpty() }.getOrDefault(emptyList())
        val inbound = updates.mapNotNull { item ->
            val object_ = runCatching { item.jsonObject }.getOrNull() ?: return@mapNotNull null
            val type =
                object_["message_type"]?.jsonPrimitive?.contentOrNull
                    ?: object_["type"]?.jsonPrimitive?.contentOrNull
            // A missing type is also dropped, since a null String compared with equals gives
            // false.
            if (!type.equals("SERVER_CHAT", ignoreCase = true)) return@mapNotNull null
            val scope = object_["target_scope"]?.jsonPrimitive?.contentOrNull
                ?.lowercase(Locale.ROOT).orEmpty()
            val targetNode =
                object_["target_node_id"]?.jsonPrimitive?.contentOrNull
                    ?: object_["target_node"]?.jsonPrimitive?.contentOrNull
            val cluster = object_["cluster_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // The all scope always applies; node needs the target node to equal localNodeId;
            // cluster matches only the fixed c2r-prototype cluster; any other or missing scope is
            // dropped.
            val applies = when (scope) {
                "all" -> true
                "node" -> targetNode == localNodeId
                "cluster" -> cluster == "c2r-prototype"
                else -> false
            }
            if (!applies) return@mapNotNull null
            val recordId =
                object_["server_id"]?.jsonPrimitive?.contentOrNull
                    ?: object_["id"]?.jsonPrimitive?.contentOrNull
                    .orEmpty()
            if (!recordId.isMissionIdentifier()) return@mapNotNull null
            val body =
                object_["body"]?.jsonPrimitive?.contentOrNull
                    ?: object_["message"]?.jsonPrimitive?.contentOrNull
                    ?: ""
            val normalizedBody = body.trim()
            // Trimming comes first, so a body of only spaces is rejected, and one control
            // character such as an inner newline rejects the whole message.
            if (
                normalizedBody.isBlank() ||
                normalizedBody.any(Character::isISOControl) ||
                normalizedBody.toByteArray(Charsets.UTF_8).size > MAX_SERVER_CHAT_BODY_BYTES
            ) {
                return@mapNotNull null
            }
            val createdAtMs =
                object_["created_ms"]?.jsonPrimitive?.longOrNull
                    ?: object_["created_at"]?.jsonPrimitive?.longOrNull
                    ?: return@mapNotNull null
            // A created_ms that is not a whole number falls back to created_at; a zero or negative
            // time drops the message.
            if (createdAtMs <= 0L) return@mapNotNull null
            // Titles are cut to 160 characters; later duplicates of a record ID are dropped and at
            // most 20 messages are kept.
            PrototypeServerInboundMessage(
                recordId = recordId,
                title =
                    (
                        object_["title"]?.jsonPrimitive?.contentOrNull
                            ?: ""
                    ).take(160),
                body = normalizedBody,
                createdAtEpochMillis = createdAtMs,
            )
        }.distinctBy { it.recordId }.take(20)
        // The same updates are scanned again for missions, passing the current wall-clock time; at
        // most five distinct missions are kept.
        val missions = updates.mapNotNull { item ->
            val object_ = runCatching { item.jsonObject }.getOrNull() ?: return@mapNotNull null
            PrototypeRescueMissionParser.parseServerMessage(
                object_,
                localNodeId,
                System.currentTimeMillis(),
                true,
            )
        }.distinctBy { it.serverRecordId }.take(5)
        val syncReceiptId =
            response["sync_receipt_id"]?.jsonPrimitive?.contentOrNull.orEmpty()

        return PrototypeServerChatUploadReceipt(accepted, syncReceiptId, inbound, missions)
    }
}
