package com.alvora.c2r.platform.simplev1

private data class ParsedStatus(
    val id: String,
    val accepted: Boolean,
    val rejection: SimpleV1MailboxRejection?,
)
