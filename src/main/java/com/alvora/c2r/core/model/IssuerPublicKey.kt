/*
 * Holds public key bytes, 1 to 2,048 of them, inside a copied ImmutableByteString. Equality
 * follows the byte contents, copyBytes returns a fresh array on each call, and toString reveals
 * only the size.
 */
package com.alvora.c2r.core.model

class IssuerPublicKey private constructor(
    private val bytes: ImmutableByteString
) {
    val size: Int get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is IssuerPublicKey && bytes == other.bytes

    override fun hashCode(): Int = bytes.hashCode()

    override fun toString(): String = "IssuerPublicKey(size=$size)"

    companion object {
        const val MAX_BYTES: Int = 2_048

        fun copyOf(bytes: ByteArray): IssuerPublicKey =
            IssuerPublicKey(
                ImmutableByteString.copyOf(
                    label = "evidence issuer public key",
                    bytes = bytes,
                    minimumBytes = 1,
                    maximumBytes = MAX_BYTES
                )
            )
    }
}
