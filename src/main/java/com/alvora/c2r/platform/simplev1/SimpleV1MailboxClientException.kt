package com.alvora.c2r.platform.simplev1

/** Base exception for Simple V1 mailbox client failures. */
open class SimpleV1MailboxClientException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
