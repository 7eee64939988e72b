/*
 * Shared helpers for model values: they validate hex digests and failure codes, hash to lowercase
 * SHA-256 hex, and write length-prefixed UTF-8 strings.
 */
package com.alvora.c2r.core.model

import java.io.DataOutputStream
import java.security.MessageDigest

private const val SHA_256_HEX_LENGTH = 64
private const val MAX_FAILURE_CODE_LENGTH = 128

internal fun requireSha256Hex(label: String, value: String) {
    // Uppercase hex fails, which matches the lowercase output of sha256Hex.
    require(value.length == SHA_256_HEX_LENGTH && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "$label must be a 64-character lowercase SHA-256 hex value"
    }
}

internal fun requireFailureCode(value: String) {
    require(value.length in 1..MAX_FAILURE_CODE_LENGTH) {
        "failure code must contain 1..128 characters"
    }
    // The range 0x20..0x7E runs from space to tilde, so tabs, newlines and non-ASCII characters
    // fail.
    require(value.all { it.code in 0x20..0x7E }) {
        "failure code must contain printable ASCII only"
    }
}

internal fun sha256Hex(canonicalValue: String): String =
    sha256Hex(canonicalValue.toByteArray(Charsets.UTF_8))

internal fun sha256Hex(canonicalBytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(canonicalBytes)
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }

internal fun DataOutputStream.writeLengthPrefixedUtf8(value: String) {
    val encoded = value.toByteArray(Charsets.UTF_8)
    // The prefix is the UTF-8 byte count, not the character count, written as a four-byte
    // big-endian int.
    writeInt(encoded.size)
    write(encoded)
}
