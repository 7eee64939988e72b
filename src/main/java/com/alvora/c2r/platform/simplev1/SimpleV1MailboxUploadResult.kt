/*
 * Groups a request ID, the accepted item IDs, the rejections, the server time and the
 * server-accepted receipt items keyed by string.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis

data class SimpleV1MailboxUploadResult(
    val requestId: String,
    val acceptedItemIds: Set<String>,
    val rejectedItems: List<SimpleV1MailboxRejection>,
    val serverAcceptedFacts: Map<String, SimpleV1MailboxReceiptItem>,
    val serverTime: EpochMillis,
)
