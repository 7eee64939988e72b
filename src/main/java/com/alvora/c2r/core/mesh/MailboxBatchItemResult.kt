/*
 * Gives each item a verdict: accepted, or rejected with a reason, with both variants exposing the
 * item id.
 */
package com.alvora.c2r.core.mesh

sealed interface MailboxBatchItemResult {
    val itemId: MailItemId

    data class Accepted(override val itemId: MailItemId) : MailboxBatchItemResult

    data class Rejected(
        override val itemId: MailItemId,
        val reason: MailboxItemRejection,
    ) : MailboxBatchItemResult
}
