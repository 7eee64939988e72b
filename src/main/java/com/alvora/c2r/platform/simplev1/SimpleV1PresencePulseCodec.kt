/*
 * Converts a presence pulse to and from one ASCII line of six fields separated by '|'; the first
 * field is a contract tag. decode checks the size, the characters and each numeric field, then
 * builds the pulse. It then re-encodes that pulse and requires the bytes to match, so it accepts
 * only the exact form that encode writes. recordId hashes the encoded bytes, so equal pulses get
 * equal ids. isPresenceRecord recognizes those ids by their prefix alone.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.PresencePulse
import java.security.MessageDigest

object SimpleV1PresencePulseCodec {
    private const val MAX_BYTES: Int = 768
    private const val CONTRACT: String = "C2R_PRESENCE_V1"
    private const val RECORD_ID_PREFIX = "presence-"
    private const val FIELD_COUNT = 6
    private val CANONICAL_NON_NEGATIVE_INTEGER = Regex("0|[1-9][0-9]*")

    /** Encode one presence pulse with the fixed positional layout. */
    fun encode(pulse: PresencePulse): ByteArray {
        val payload = listOf(
            CONTRACT,
            pulse.destinationNodeId.value,
            pulse.pulseSequence.toString(),
            pulse.exitNodeId.value,
            pulse.exitEpoch.value.toString(),
            pulse.expiresAt.value.toString(),
        ).joinToString("|").toByteArray(Charsets.US_ASCII)
        // decode applies the same 768-byte limit, so any pulse that encode accepts passes decode's
        // size check.
        require(payload.size <= MAX_BYTES) { "presence pulse exceeds $MAX_BYTES bytes" }
        return payload
    }

    /** Decode one canonical pulse and reject missing, extra, malformed, oversized, or non-printable input. */
    fun decode(bytes: ByteArray): PresencePulse {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "presence pulse size is invalid" }
        // Field values are not escaped, so a node id containing '|' splits into more than six
        // fields and fails the count check below.
        require(bytes.all { it in 0x20..0x7E }) { "presence pulse must contain printable ASCII only" }
        val fields = String(bytes, Charsets.US_ASCII).split('|')
        require(fields.size == FIELD_COUNT && fields[0] == CONTRACT) { "presence pulse contract is invalid" }
        val sequence = fields[2].canonicalPositiveLong("presence sequence")
        val epoch = fields[4].canonicalNonNegativeLong("Exit epoch")
        val expiry = fields[5].canonicalPositiveLong("presence expiry")
        val pulse = PresencePulse(
            destinationNodeId = NodeId(fields[1]),
            pulseSequence = sequence,
            exitNodeId = NodeId(fields[3]),
            exitEpoch = GatewayEpoch(epoch),
            expiresAt = EpochMillis(expiry),
        )
        require(encode(pulse).contentEquals(bytes)) { "presence pulse is not canonical" }
        return pulse
    }

    fun isPresenceRecord(recordId: RecordId): Boolean = recordId.value.startsWith(RECORD_ID_PREFIX)

    /** Derive a stable record identity from the SHA-256 digest of the encoded pulse. */
    fun recordId(pulse: PresencePulse): RecordId {
        // Each byte is masked to 0..255 and written as two lowercase hex digits, so 64 characters
        // follow the prefix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(encode(pulse))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return RecordId("$RECORD_ID_PREFIX$digest")
    }

    private fun String.canonicalPositiveLong(label: String): Long {
        // The regex rejects "", "+5", "007" and "-1". A value that matches but overflows Long,
        // such as "99999999999999999999", makes toLongOrNull return null and reaches the throw.
        require(CANONICAL_NON_NEGATIVE_INTEGER.matches(this)) { "$label is not canonical" }
        return toLongOrNull()?.also { require(it > 0) { "$label must be positive" } }
            ?: throw IllegalArgumentException("$label must be positive")
    }

    private fun String.canonicalNonNegativeLong(label: String): Long {
        require(CANONICAL_NON_NEGATIVE_INTEGER.matches(this)) { "$label is not canonical" }
        // Unlike the positive variant, zero is accepted here, so an exit epoch of "0" decodes.
        return toLongOrNull()?.also { require(it >= 0) { "$label must not be negative" } }
            ?: throw IllegalArgumentException("$label must not be negative")
    }
}
