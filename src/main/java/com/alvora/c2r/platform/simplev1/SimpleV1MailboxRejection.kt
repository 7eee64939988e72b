/*
 * Names a rejected ID with its reason; detail defaults to null.
 */
package com.alvora.c2r.platform.simplev1

data class SimpleV1MailboxRejection(
    val id: String,
    val reason: String,
    val detail: String? = null,
)
