/*
 * Holds signature bytes behind a private constructor, so instances come only from copyOf, which
 * hands ImmutableByteString a label and the bounds 1 and MAX_BYTES.
 */
package com.alvora.c2r.core.model

class OriginSignature private constructor(
    private val bytes: ImmutableByteString,
) {
    val size: Int
        get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is OriginSignature && bytes == other.bytes

    override fun hashCode(): Int = bytes.hashCode()

    /**
     * Reports only the length, which keeps the signature bytes out of log text.
     */
    override fun toString(): String = "OriginSignature(size=$size)"

    companion object {
        const val MAX_BYTES: Int = 1024

        fun copyOf(bytes: ByteArray): OriginSignature =
            OriginSignature(
                ImmutableByteString.copyOf(
                    label = "origin signature",
                    bytes = bytes,
                    minimumBytes = 1,
                    maximumBytes = MAX_BYTES,
                ),
            )
    }
}
