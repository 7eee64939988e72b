package com.alvora.c2r.platform.simplev1

/** The mailbox response violated the Simple V1 wire contract. */
class SimpleV1MailboxProtocolException(
    message: String,
    cause: Throwable? = null,
) : SimpleV1MailboxClientException(message, cause)
