/*
 * Holds a record payload as an ImmutableByteString. The constructor is private, so instances come
 * only from copyOf. Equality and hashing use the wrapped bytes.
 */
package com.alvora.c2r.core.model

class CanonicalRecordPayload private constructor(
    private val bytes: ImmutableByteString,
) {
    val size: Int
        get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is CanonicalRecordPayload && bytes == other.bytes

    override fun hashCode(): Int = bytes.hashCode()

    /**
     * Shows only the size, never the payload content.
     */
    override fun toString(): String = "CanonicalRecordPayload(size=$size)"

    companion object {
        /**
         * Equals 131,072 bytes.
         */
        const val MAX_BYTES = 128 * 1024

        /**
         * Gives ImmutableByteString a minimum of 1 byte and a maximum of MAX_BYTES, so the length
         * check happens there.
         */
        fun copyOf(bytes: ByteArray): CanonicalRecordPayload =
            CanonicalRecordPayload(
                ImmutableByteString.copyOf(
                    label = "canonical record payload",
                    bytes = bytes,
                    minimumBytes = 1,
                    maximumBytes = MAX_BYTES,
                ),
            )
    }
}
