package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis

/** One mailbox pull response. */
data class SimpleV1MailboxPullResult(
    val requestId: String,
    val items: List<SimpleV1MailboxPulledItem>,
    val nextCursor: String?,
    val serverTime: EpochMillis,
)
