/*
 * Sends a batch's JSON payload by HTTP POST on the IO dispatcher, and returns a receipt only after
 * checking the server's JSON reply against that batch. upload writes the UTF-8 bytes, reads the
 * reply from the input or error stream depending on status, and rejects non-2xx codes. It then
 * hands the body to validateReceipt, which compares the echoed request ID, a SHA-256 hex digest of
 * the payload, and the session and event counts with the batch's own values. Any failed check
 * throws instead of returning a partial receipt.
 */
package com.alvora.c2r.platform

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PrototypeFieldTestUploadClient(
    private val endpoint: String = DEFAULT_ENDPOINT,
) {
    suspend fun upload(batch: PrototypeFieldTestUploadBatch): PrototypeFieldTestUploadReceipt =
        withContext(Dispatchers.IO) {
            val payload = batch.payloadJson.toByteArray(Charsets.UTF_8)
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 20_000
                doOutput = true
                // Content-Length comes from the encoded byte count, not the string length, so
                // multi-byte characters are counted correctly.
                setFixedLengthStreamingMode(payload.size)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { output -> output.write(payload) }
                val statusCode = connection.responseCode
                val body = if (statusCode in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
                } else {
                    // errorStream can be null for an error reply with no body, and the body then
                    // becomes empty so the message below can still be built.
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
                }
                // This check comes after reading the body so that the exception message can
                // include up to the first 120 characters of the server's reply.
                require(statusCode in 200..299) {
                    "field-test upload HTTP $statusCode: ${body.take(120)}"
                }
                validateReceipt(batch, body)
            } finally {
                // Runs both on success and when any read or check throws.
                connection.disconnect()
            }
        }

    companion object {
        const val DEFAULT_ENDPOINT =
            "http://203.0.113.10/alvora_field_test/api/upload.php"

        fun validateReceipt(
            batch: PrototypeFieldTestUploadBatch,
            responseBody: String,
        ): PrototypeFieldTestUploadReceipt {
            val root = Json.parseToJsonElement(responseBody).jsonObject
            // A missing, non-boolean or false "ok" is treated as a rejection.
            val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
            require(ok) {
                root["error"]?.jsonPrimitive?.contentOrNull
                    ?: "server rejected field-test upload"
            }
            val requestId = root["request_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
            require(requestId == batch.requestId) {
                "field-test receipt request ID mismatch"
            }
            // The hash covers the same UTF-8 bytes that upload sends, and the comparison ignores
            // case, so uppercase hex from the server still matches.
            val expectedHash = batch.payloadJson.sha256Hex()
            val payloadHash = root["payload_sha256"]?.jsonPrimitive?.contentOrNull.orEmpty()
            require(payloadHash.equals(expectedHash, ignoreCase = true)) {
                "field-test receipt payload hash mismatch"
            }
            val counts = root["counts"]?.jsonObject
                ?: error("field-test receipt counts are missing")
            // intOrNull gives null for a non-integer value, so a value like "abc" fails the same
            // way as a missing key.
            val sessionCount = counts["sessions_received"]?.jsonPrimitive?.intOrNull
                ?: error("field-test receipt session count is missing")
            val eventCount = counts["events_received"]?.jsonPrimitive?.intOrNull
                ?: error("field-test receipt event count is missing")
            require(sessionCount == batch.sessionCount && eventCount == batch.eventCount) {
                "field-test receipt count mismatch"
            }
            // upload_id is optional and becomes empty when absent, and duplicate_upload defaults
            // to false.
            return PrototypeFieldTestUploadReceipt(
                requestId = requestId,
                uploadId = root["upload_id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                payloadSha256 = payloadHash,
                sessionCount = sessionCount,
                eventCount = eventCount,
                duplicateUpload = root["duplicate_upload"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }

        /**
         * Each byte becomes two lowercase hex digits (for example, -1 becomes "ff"), so a 32-byte
         * digest gives 64 characters.
         */
        private fun String.sha256Hex(): String =
            MessageDigest.getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
