/*
 * Groups a request ID, the accepted receipt IDs as a set, the rejected receipts and the server
 * time.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis

data class SimpleV1MailboxReceiptResult(
    val requestId: String,
    val acceptedReceiptIds: Set<String>,
    val rejectedReceipts: List<SimpleV1MailboxRejection>,
    val serverTime: EpochMillis,
)
