/*
 * The result of evaluating a batch is either a list of per-item results or a single reason for
 * rejecting the whole batch.
 */
package com.alvora.c2r.core.mesh

sealed interface MailboxBatchEvaluation {
    data class Bounded(
        val itemResults: List<MailboxBatchItemResult>,
    ) : MailboxBatchEvaluation {
        /**
         * Recomputed on every read; the linked set keeps accepted ids in result order and drops
         * duplicates.
         */
        val acceptedItemIds: Set<MailItemId>
            get() = itemResults
                .filterIsInstance<MailboxBatchItemResult.Accepted>()
                .mapTo(linkedSetOf()) { it.itemId }
    }

    data class Rejected(val reason: MailboxBatchRejection) : MailboxBatchEvaluation
}
