package com.alvora.c2r.core.model

/**
 * Built by the stores that commit a delivery fact.
 */
data class DeliveryFactCommitConfirmation internal constructor(
    val receiptId: ReceiptId,
    val recordId: RecordId,
    val contentHash: ContentHash,
)
