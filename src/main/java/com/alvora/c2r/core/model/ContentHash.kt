/*
 * Holds a SHA-256 digest as exactly 64 lowercase hex characters, checked in init. It converts the
 * digest back to its 32 raw bytes.
 */
package com.alvora.c2r.core.model

@JvmInline
value class ContentHash(val value: String) {
    init {
        require(
            value.length == SHA_256_HEX_LENGTH &&
                value.all { character -> character in HEX_CHARACTERS },
        ) {
            "content hash must be a 64-character lowercase SHA-256 hex value"
        }
    }

    /**
     * Output byte i joins character 2i as the high nibble and character 2i+1 as the low nibble.
     * For example, "a3" gives (10 shl 4) or 3 = 163, which is stored as the signed byte -93.
     */
    fun toByteArray(): ByteArray =
        ByteArray(SHA_256_BYTE_LENGTH) { index ->
            val high = hexDigit(value[index * 2])
            val low = hexDigit(value[index * 2 + 1])
            ((high shl 4) or low).toByte()
        }

    private companion object {
        const val HEX_CHARACTERS = "0123456789abcdef"
        const val SHA_256_BYTE_LENGTH = 32
        const val SHA_256_HEX_LENGTH = SHA_256_BYTE_LENGTH * 2

        /**
         * The init check rejects uppercase and other non-hex characters, so no constructed
         * instance reaches the else branch.
         */
        fun hexDigit(character: Char): Int =
            when (character) {
                in '0'..'9' -> character - '0'
                in 'a'..'f' -> character - 'a' + 10
                else -> error("ContentHash validation must reject non-hex input")
            }
    }
}
