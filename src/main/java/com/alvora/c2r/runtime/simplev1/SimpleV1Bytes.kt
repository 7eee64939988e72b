/*
 * Holds bytes behind a private array that is copied on construction and on every read. Callers
 * therefore cannot mutate its contents, and equality and hashing go by content.
 */
package com.alvora.c2r.runtime.simplev1

class SimpleV1Bytes private constructor(private val value: ByteArray) {
    val size: Int
        get() = value.size

    fun toByteArray(): ByteArray = value.copyOf()

    internal fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean =
        other is SimpleV1Bytes && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()

    /**
     * Prints only the size, never the bytes.
     */
    override fun toString(): String = "SimpleV1Bytes(size=$size)"

    companion object {
        fun copyOf(value: ByteArray): SimpleV1Bytes = SimpleV1Bytes(value.copyOf())

        fun utf8(value: String): SimpleV1Bytes = copyOf(value.toByteArray(Charsets.UTF_8))
    }
}
