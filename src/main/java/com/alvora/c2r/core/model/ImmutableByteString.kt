/*
 * Keeps bytes in an array copied on the way in and on every read, so no caller holds the stored
 * array; equality and hashing compare contents, and toString shows only the length.
 */
package com.alvora.c2r.core.model

class ImmutableByteString private constructor(
    private val content: ByteArray
) {
    val size: Int get() = content.size

    fun copyBytes(): ByteArray = content.copyOf()

    override fun equals(other: Any?): Boolean =
        other is ImmutableByteString && content.contentEquals(other.content)

    override fun hashCode(): Int = content.contentHashCode()

    override fun toString(): String = "<redacted ${content.size} bytes>"

    companion object {
        fun copyOf(
            label: String,
            bytes: ByteArray,
            minimumBytes: Int,
            maximumBytes: Int
        ): ImmutableByteString {
            require(bytes.size in minimumBytes..maximumBytes) {
                "$label must contain $minimumBytes..$maximumBytes bytes"
            }
            // Later writes to the caller's array therefore do not change this value.
            return ImmutableByteString(bytes.copyOf())
        }
    }
}
