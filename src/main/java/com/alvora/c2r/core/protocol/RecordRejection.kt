package com.alvora.c2r.core.protocol

/** Reason a signed mesh record was not accepted. */
public enum class RecordRejection {
    /**
     * Entries follow the order RecordVerifier runs its checks; the first failure wins.
     */
    UNSUPPORTED_PROTOCOL,
    PAYLOAD_HASH_MISMATCH,
    RECORD_HASH_MISMATCH,
    ORIGIN_IDENTITY_MISMATCH,
    INVALID_SIGNATURE,
    VERIFIER_FAILURE,
}
