/*
 * Serializes a record envelope into fixed bytes: a four-byte magic, a two-byte field count, then
 * 14 tagged, length-prefixed fields in tag order, starting with a domain-separator string.
 * RecordVerifier hashes this output as the record hash and checks the origin signature over it, so
 * any change to field order, tags or encodings changes every hash and signature. Oversized fields
 * or output fail with IllegalArgumentException.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.RecordEnvelope
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets

/**
 * Canonical, length-delimited encoding for the record fields bound by the origin signature.
 *
 * All integers are big-endian. Each field is encoded as:
 * tag (one unsigned byte), value length in bytes (four-byte integer), then value bytes.
 */
public object SignatureInputV1 {
    public const val DOMAIN_SEPARATOR: String = "AlvoRa-C2R/SignatureInput/v1"
    public const val FIELD_COUNT: Int = 14
    /**
     * Checked on the whole output because 14 fields of up to 1024 bytes plus 5-byte headers could
     * reach 14406 bytes.
     */
    public const val MAX_ENCODED_BYTES: Int = 4_096
    private const val MAX_FIELD_BYTES: Int = 1_024

    private val magic = byteArrayOf('C'.code.toByte(), '2'.code.toByte(), 'R'.code.toByte(), 1)

    public fun encode(envelope: RecordEnvelope): ByteArray {
        val buffer = ByteArrayOutputStream(512)
        DataOutputStream(buffer).use { output ->
            output.write(magic)
            // Must match the number of writeField calls below; it is written as two bytes.
            output.writeShort(FIELD_COUNT)
            output.writeField(1, utf8(DOMAIN_SEPARATOR))
            output.writeField(2, intBytes(envelope.protocolMajor))
            output.writeField(3, utf8(envelope.recordId.value))
            output.writeField(4, utf8(envelope.recordType.wireValue))
            output.writeField(5, utf8(envelope.originNodeId.value))
            output.writeField(6, utf8(envelope.originIncarnationId.value))
            output.writeField(7, longBytes(envelope.originSequence.value))
            output.writeField(8, utf8(envelope.visibility.canonicalValue))
            output.writeField(9, longBytes(envelope.createdAt.value))
            output.writeField(10, longBytes(envelope.expiresAt.value))
            output.writeField(11, intBytes(envelope.maxHops))
            output.writeField(12, utf8(envelope.priority.wireValue))
            output.writeField(13, utf8(envelope.payloadEncoding.wireValue))
            output.writeField(14, envelope.payloadHash.toByteArray())
        }
        return buffer.toByteArray().also { encoded ->
            require(encoded.size <= MAX_ENCODED_BYTES) { "signature input exceeds 4096 bytes" }
        }
    }

    private fun DataOutputStream.writeField(tag: Int, value: ByteArray) {
        require(tag in 1..255) { "field tag is out of range" }
        require(value.size <= MAX_FIELD_BYTES) { "signature field $tag is too large" }
        writeByte(tag)
        // Example: field 11 with maxHops 7 becomes 0B, then 00 00 00 04, then 00 00 00 07.
        writeInt(value.size)
        write(value)
    }

    private fun utf8(value: String): ByteArray = value.toByteArray(StandardCharsets.UTF_8)

    private fun intBytes(value: Int): ByteArray =
        byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte(),
        )

    /**
     * Index 0 takes the top byte (shift 56) and index 7 the lowest, giving big-endian order like
     * DataOutputStream.
     */
    private fun longBytes(value: Long): ByteArray =
        ByteArray(8) { index -> (value ushr ((7 - index) * 8)).toByte() }
}
