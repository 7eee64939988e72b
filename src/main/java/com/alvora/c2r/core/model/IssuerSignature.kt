/*
 * Holds signature bytes, 1 to 1,024 of them, inside a copied ImmutableByteString. Equality follows
 * the byte contents, copyBytes returns a fresh array on each call, and toString reveals only the
 * size.
 */
package com.alvora.c2r.core.model

class IssuerSignature private constructor(
    private val bytes: ImmutableByteString
) {
    val size: Int get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is IssuerSignature && bytes == other.bytes

    override fun hashCode(): Int = bytes.hashCode()

    override fun toString(): String = "IssuerSignature(size=$size)"

    companion object {
        const val MAX_BYTES: Int = 1_024

        fun copyOf(bytes: ByteArray): IssuerSignature =
            IssuerSignature(
                ImmutableByteString.copyOf(
                    label = "evidence issuer signature",
                    bytes = bytes,
                    minimumBytes = 1,
                    maximumBytes = MAX_BYTES
                )
            )
    }
}
