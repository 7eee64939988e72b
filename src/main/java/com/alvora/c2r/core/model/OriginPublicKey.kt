/*
 * Wraps public key bytes and can be built only through copyOf, which checks for a length of 1 to
 * MAX_BYTES. Two keys are equal when their bytes are equal.
 */
package com.alvora.c2r.core.model

class OriginPublicKey private constructor(
    private val bytes: ImmutableByteString,
) {
    val size: Int get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyBytes()

    override fun equals(other: Any?): Boolean =
        other is OriginPublicKey && bytes == other.bytes

    override fun hashCode(): Int = bytes.hashCode()

    /**
     * Prints only the size, so the key bytes never appear in the string.
     */
    override fun toString(): String = "OriginPublicKey(size=$size)"

    companion object {
        const val MAX_BYTES = 2_048

        fun copyOf(bytes: ByteArray): OriginPublicKey = OriginPublicKey(
            ImmutableByteString.copyOf(
                label = "origin public key",
                bytes = bytes,
                minimumBytes = 1,
                maximumBytes = MAX_BYTES,
            ),
        )
    }
}
