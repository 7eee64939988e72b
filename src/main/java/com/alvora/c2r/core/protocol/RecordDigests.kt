/*
 * Hashes bytes with SHA-256 and renders the 32-byte digest as 64 lowercase hex characters inside a
 * ContentHash. Payload and record hashes both use it, so equal inputs always give equal hashes.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.ContentHash
import java.security.MessageDigest

internal object RecordDigests {
    fun payloadHash(payloadBytes: ByteArray): ContentHash = sha256(payloadBytes)

    fun recordHash(signatureInput: ByteArray): ContentHash = sha256(signatureInput)

    fun sha256(bytes: ByteArray): ContentHash {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hexDigits = "0123456789abcdef"
        val value = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255, whose nibbles 15 and 15
            // give "ff".
            val unsigned = byte.toInt() and 0xff
            value.append(hexDigits[unsigned ushr 4])
            value.append(hexDigits[unsigned and 0x0f])
        }
        return ContentHash(value.toString())
    }
}
