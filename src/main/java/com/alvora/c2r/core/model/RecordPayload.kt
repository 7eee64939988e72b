/*
 * Holds a record's payload as an encoding plus its bytes, with equality and hash computed over
 * both fields.
 */
package com.alvora.c2r.core.model

/**
 * The private constructor leaves copyOf as the only way to build one from outside.
 */
class RecordPayload private constructor(
    val encoding: PayloadEncoding,
    private val bytes: ImmutableByteString,
) {
    val size: Int
        get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is RecordPayload && encoding == other.encoding && bytes == other.bytes

    override fun hashCode(): Int = 31 * encoding.hashCode() + bytes.hashCode()

    /**
     * Shows only the encoding and size, never the payload bytes.
     */
    override fun toString(): String = "RecordPayload(encoding=$encoding, size=$size)"

    companion object {
        /**
         * Passes the label, a 1-byte minimum and a CanonicalRecordPayload.MAX_BYTES maximum to
         * ImmutableByteString.copyOf.
         */
        fun copyOf(encoding: PayloadEncoding, bytes: ByteArray): RecordPayload =
            RecordPayload(
                encoding,
                ImmutableByteString.copyOf(
                    label = "record payload",
                    bytes = bytes,
                    minimumBytes = 1,
                    maximumBytes = CanonicalRecordPayload.MAX_BYTES,
                ),
            )
    }
}
