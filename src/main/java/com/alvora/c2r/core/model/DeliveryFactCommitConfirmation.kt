package com.alvora.c2r.core.model

/**
 * The constructor is private, so only members of this class can create instances.
 */
data class DeliveryFactCommitConfirmation private constructor(
    val receiptId: ReceiptId,
    val recordId: RecordId,
    val contentHash: ContentHash,
)
