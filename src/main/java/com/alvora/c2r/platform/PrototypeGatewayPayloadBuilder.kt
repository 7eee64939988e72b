/*
 * Turns ops records into a schema-tagged JSON gateway payload string and supplies the SHA-256 hex
 * hashing it uses. buildPayloadJson drops TEXT records and maps each remaining one to an object
 * with its origin node id replaced by a hashed token and its body cut to 2,048 characters. It then
 * wraps that array with the schema, batch id, timestamp and count.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PrototypeGatewayPayloadBuilder {

    fun buildPayloadJson(
        batchId: String,
        createdAtEpochMillis: Long,
        records: List<PrototypeOpsRecordEntity>,
    ): String {
        // Text messages are left out of the gateway payload.
        val reportRecords = records.filter { record: PrototypeOpsRecordEntity ->
            record.kindCode != "TEXT"
        }
        // The count comes from the filtered list, so 5 records including 2 TEXT ones give 3.
        val recordArray = JsonArray(
            reportRecords.map { record: PrototypeOpsRecordEntity ->
                JsonObject(
                    mapOf(
                        "recordId" to JsonPrimitive(record.recordId),
                        "kind" to JsonPrimitive(record.kindCode),
                        "originToken" to JsonPrimitive(stableToken(record.originNodeId)),
                        "createdAtEpochMillis" to JsonPrimitive(record.createdAtEpochMillis),
                        "hopCount" to JsonPrimitive(record.hopCount),
                        "deliveryState" to JsonPrimitive(record.deliveryStateCode),
                        "report" to JsonPrimitive(record.body.take(2_048)),
                    ),
                )
            },
        )
        // mapOf keeps insertion order, so the same inputs always yield the same string.
        return JsonObject(
            mapOf(
                "schema" to JsonPrimitive("alvora-c2r-prototype-gateway-v1"),
                "batchId" to JsonPrimitive(batchId),
                "createdAtEpochMillis" to JsonPrimitive(createdAtEpochMillis),
                "recordCount" to JsonPrimitive(reportRecords.size),
                "records" to recordArray,
            ),
        ).toString()
    }

    fun sha256Hex(content: String): String {
        // Encoding as UTF-8 makes the hashed bytes independent of the platform charset.
        val bytes = MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters; byte -1 formats as ff.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    // First 24 hex characters of the input's SHA-256 digest.
    private fun stableToken(input: String): String {
        return sha256Hex(input).take(24)
    }
}
