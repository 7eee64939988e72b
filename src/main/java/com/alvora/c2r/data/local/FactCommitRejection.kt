/*
 * Lists the three reasons a fact commit can be refused.
 */
package com.alvora.c2r.data.local

enum class FactCommitRejection {
    UNKNOWN_RECORD,
    RECORD_HASH_MISMATCH,
    RECEIPT_ID_CONFLICT,
}
