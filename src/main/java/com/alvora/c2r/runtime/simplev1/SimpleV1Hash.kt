/*
 * Hashes bytes with SHA-256 and renders the 32-byte digest as 64 lowercase hex characters, two per
 * byte.
 */
package com.alvora.c2r.runtime.simplev1

import java.security.MessageDigest

internal object SimpleV1Hash {
    fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
