/*
 * Checks run in a fixed order, and evaluate returns at the first batch-level failure, so a batch
 * that breaks several rules reports only the earliest one; only a batch that passes all four
 * checks reaches evaluateItem, which grades each item on its own against the same limits.
 */
package com.alvora.c2r.core.mesh

/**
 * Structural admission gate. Rejects a whole batch on envelope, count or duplicate-id violations;
 * otherwise returns a [MailboxBatchEvaluation.Bounded] result with a verdict per item.
 */
class MailboxBatchPolicy(val limits: MailboxBatchLimits = MailboxBatchLimits()) {
    fun evaluate(batch: MailboxBatchDescriptor): MailboxBatchEvaluation {
        if (batch.encodedRequestBytes > limits.maxRequestBytes) {
            return MailboxBatchEvaluation.Rejected(MailboxBatchRejection.REQUEST_BYTES_EXCEEDED)
        }
        if (batch.encodedResponseBytes > limits.maxResponseBytes) {
            return MailboxBatchEvaluation.Rejected(MailboxBatchRejection.RESPONSE_BYTES_EXCEEDED)
        }
        val maxItems = when (batch.direction) {
            MailboxBatchDirection.UPLOAD -> limits.maxUploadItems
            MailboxBatchDirection.DOWNLINK -> limits.maxDownlinkItems
        }
        // An item count equal to the limit passes; with the default of 100, a 101-item batch is
        // rejected.
        if (batch.items.size > maxItems) {
            return MailboxBatchEvaluation.Rejected(MailboxBatchRejection.ITEM_COUNT_EXCEEDED)
        }
        val itemIds = batch.items.map { it.itemId }
        // Ids [a, b, a] give a set of two against three items, so the batch is rejected.
        if (itemIds.toSet().size != batch.items.size) {
            return MailboxBatchEvaluation.Rejected(MailboxBatchRejection.DUPLICATE_ITEM_ID)
        }
        return MailboxBatchEvaluation.Bounded(batch.items.map(::evaluateItem))
    }

    private fun evaluateItem(item: MailboxBatchItemDescriptor): MailboxBatchItemResult {
        // The first true branch wins, so an item that is both malformed and oversized reports only
        // MALFORMED_ITEM.
        val rejection = when {
            !item.wellFormed -> MailboxItemRejection.MALFORMED_ITEM
            !item.knownRecordType -> MailboxItemRejection.UNKNOWN_RECORD_TYPE
            // Bounds are inclusive: 65536 encoded bytes pass the default limit, and 65537 fail.
            item.encodedBytes > limits.maxEncodedItemBytes -> MailboxItemRejection.ENCODED_ITEM_BYTES_EXCEEDED
            item.canonicalBodyBytes > limits.maxCanonicalBodyBytes -> MailboxItemRejection.CANONICAL_BODY_BYTES_EXCEEDED
            item.missionFieldBytes > limits.maxMissionFieldBytes -> MailboxItemRejection.MISSION_FIELD_BYTES_EXCEEDED
            else -> null
        }
        return if (rejection == null) {
            MailboxBatchItemResult.Accepted(itemId = item.itemId)
        } else {
            MailboxBatchItemResult.Rejected(itemId = item.itemId, reason = rejection)
        }
    }
}
