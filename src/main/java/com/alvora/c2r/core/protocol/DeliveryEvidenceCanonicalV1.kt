/*
 * Serializes a delivery evidence event into fixed-order tagged fields and hashes that encoding
 * with SHA-256 through RecordDigests. hasValidHash recomputes the hash and compares it with the
 * stored one, so any change to field order, tags or value encoding changes every hash.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryEvidenceEvent
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Stable byte encoding for delivery evidence.
 *
 * The v1 layout is:
 * ```
 * 43 32 45 01 FIELD_COUNT field*
 * field := tag uint8, byte_length uint32_be, bytes[byte_length]
 * ```
 *
 * The evidence hash itself is not part of its preimage.
 */
object DeliveryEvidenceCanonicalV1 {
    const val DOMAIN_SEPARATOR: String = "AlvoRa-C2R/DeliveryEvidence/v1"

    private val magic = byteArrayOf(
        'C'.code.toByte(),
        '2'.code.toByte(),
        'E'.code.toByte(),
        0x01
    )

    /**
     * Written as a 2-byte big-endian count after the 4 magic bytes.
     */
    private const val FIELD_COUNT = 9
    private const val MAX_FIELD_BYTES = 1024

    fun encode(event: DeliveryEvidenceEvent): ByteArray {
        val buffer = ByteArrayOutputStream(384)
        DataOutputStream(buffer).use { output ->
            output.write(magic)
            output.writeShort(FIELD_COUNT)
            output.field(1, DOMAIN_SEPARATOR.utf8())
            output.field(2, event.evidenceId.value.utf8())
            output.field(3, event.recordId.value.utf8())
            output.field(4, event.recordHash.toByteArray())
            output.field(5, event.type.wireValue.utf8())
            output.field(6, event.observedBy.value.utf8())
            output.field(7, event.observedAt.value.longBytes())
            // A missing value and an empty string both encode as a zero-length field, so they hash
            // identically.
            output.field(8, (event.relatedNodeId?.value ?: "").utf8())
            output.field(9, (event.externalReference ?: "").utf8())
        }
        return buffer.toByteArray()
    }

    fun computeHash(event: DeliveryEvidenceEvent): ContentHash =
        RecordDigests.sha256(encode(event))

    fun hasValidHash(event: DeliveryEvidenceEvent): Boolean =
        computeHash(event) == event.evidenceHash

    /**
     * Values over 1024 bytes throw IllegalArgumentException, so encode and computeHash fail for
     * such events instead of returning bytes.
     */
    private fun DataOutputStream.field(tag: Int, valueBytes: ByteArray) {
        require(valueBytes.size <= MAX_FIELD_BYTES) { "evidence field $tag is too large" }
        writeByte(tag)
        writeInt(valueBytes.size)
        write(valueBytes)
    }

    private fun String.utf8(): ByteArray = toByteArray(Charsets.UTF_8)

    /**
     * Big-endian 8 bytes; for example 1 becomes seven zero bytes then 01.
     */
    private fun Long.longBytes(): ByteArray =
        ByteArray(8) { index -> (this ushr (8 * (7 - index))).toByte() }
}
