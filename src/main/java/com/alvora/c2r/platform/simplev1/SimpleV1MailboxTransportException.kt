/*
 * Subtype of SimpleV1MailboxClientException that passes its message and optional cause straight
 * through.
 */
package com.alvora.c2r.platform.simplev1

class SimpleV1MailboxTransportException(
    message: String,
    cause: Throwable? = null,
) : SimpleV1MailboxClientException(message, cause)
