package com.alvora.c2r.core.model

enum class PayloadEncoding(val wireValue: String) {
    /** Sealed for its audience; required for confidential record types and non-public scopes. */
    SEALED_BINARY("sealed_binary"),
    /** Readable by every node; allowed only for public, non-confidential records. */
    PLAIN_BINARY("plain_binary"),
}
