/*
 * Batch-wide reasons that MailboxBatchPolicy returns when it rejects every item at once.
 */
package com.alvora.c2r.core.mesh

enum class MailboxBatchRejection {
    REQUEST_BYTES_EXCEEDED,
    RESPONSE_BYTES_EXCEEDED,
    ITEM_COUNT_EXCEEDED,
    DUPLICATE_ITEM_ID
}
