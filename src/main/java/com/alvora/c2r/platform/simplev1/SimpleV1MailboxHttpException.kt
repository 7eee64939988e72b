package com.alvora.c2r.platform.simplev1

/** The mailbox returned a rejected HTTP response. */
class SimpleV1MailboxHttpException(
    val statusCode: Int,
    message: String,
) : SimpleV1MailboxClientException(message)
