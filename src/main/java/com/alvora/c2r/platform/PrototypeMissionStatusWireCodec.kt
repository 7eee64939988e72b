/*
 * Converts mission delivery receipts to and from a four-field JSON object, checking the same
 * fields in both directions. The sender node is never put on the wire: encode checks
 * deliveredByNodeId but does not write it, and decode takes it from the caller's senderNodeId.
 * Encode throws IllegalArgumentException on a bad receipt, while decode turns any failure into
 * null.
 */
package com.alvora.c2r.platform

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Codec strettamente limitato alla bozza prototipale di stato consegna. */
object PrototypeMissionStatusWireCodec {
    private val json = Json { ignoreUnknownKeys = false }
    /**
     * Decode requires the parsed keys to equal this set exactly, so a missing or extra key is
     * rejected.
     */
    private val expectedKeys = setOf(
        "server_record_id",
        "receipt_type",
        "mission_body_sha256",
        "created_at_epoch_ms",
    )

    fun encode(receipt: PrototypeMissionDeliveryReceipt): String {
        require(receipt.receiptType in MISSION_LIFECYCLE_RECEIPT_TYPES)
        require(receipt.serverRecordId.isMissionIdentifier())
        require(receipt.deliveredByNodeId.isMissionIdentifier())
        require(SHA256_PATTERN.matches(receipt.missionBodySha256))
        require(receipt.createdAtEpochMillis > 0L)
        return JsonObject(
            linkedMapOf(
                "server_record_id" to JsonPrimitive(receipt.serverRecordId),
                "receipt_type" to JsonPrimitive(receipt.receiptType),
                "mission_body_sha256" to JsonPrimitive(receipt.missionBodySha256),
                "created_at_epoch_ms" to JsonPrimitive(receipt.createdAtEpochMillis),
            ),
        ).toString()
    }

    /**
     * runCatching catches every failure below and yields null, including malformed JSON, a
     * non-object body and failed require checks.
     */
    fun decode(
        body: String,
        senderNodeId: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): PrototypeMissionDeliveryReceipt? = runCatching {
        require(senderNodeId.isMissionIdentifier())
        val fields = json.parseToJsonElement(body).jsonObject
        require(fields.keys == expectedKeys)
        val serverRecordId = fields.getValue("server_record_id").jsonPrimitive.content
        val receiptType = fields.getValue("receipt_type").jsonPrimitive.content
        val bodyHash = fields.getValue("mission_body_sha256").jsonPrimitive.content
        // longOrNull is null for values such as 1.5, which then fail through error.
        val createdAtEpochMillis = fields.getValue("created_at_epoch_ms")
            .jsonPrimitive.longOrNull ?: error("mission status time is invalid")
        require(serverRecordId.isMissionIdentifier())
        require(receiptType in MISSION_LIFECYCLE_RECEIPT_TYPES)
        // For the time check that follows, with now at 1_000_000, a value of 1_120_000 passes and
        // 1_120_001 fails. Zero and negative values also fail.
        require(SHA256_PATTERN.matches(bodyHash))
        // Tolleranza di due minuti per orologi in anticipo.
        require(
            createdAtEpochMillis > 0L &&
                createdAtEpochMillis <= nowEpochMillis + 120_000L,
        )
        // Only reached once every check has passed.
        PrototypeMissionDeliveryReceipt(
            serverRecordId = serverRecordId,
            missionBodySha256 = bodyHash,
            deliveredByNodeId = senderNodeId,
            receiptType = receiptType,
            createdAtEpochMillis = createdAtEpochMillis,
        )
    }.getOrNull()
}
