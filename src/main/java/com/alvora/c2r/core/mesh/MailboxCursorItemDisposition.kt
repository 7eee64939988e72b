/*
 * The two outcomes that a single cursor item can be given.
 */
package com.alvora.c2r.core.mesh

enum class MailboxCursorItemDisposition {
    STORED_TRANSACTIONALLY,
    REJECTED_EXACTLY
}
