/*
 * Reasons an outbound acknowledgement can be rejected, carried by the rejected result.
 */
package com.alvora.c2r.data.local

enum class OutboundAcknowledgementRejection {
    WORK_NOT_FOUND,
    WORK_NOT_PENDING,
    WRONG_SUBJECT_TYPE,
    RECEIPT_MISMATCH,
    UNKNOWN_RECORD,
    RECORD_HASH_MISMATCH,
    FACT_NOT_COMMITTED,
}
