/*
 * Wraps a fact id string that requireMailboxIdentifier validates at construction.
 */
package com.alvora.c2r.core.mesh

@JvmInline
value class MailboxFactId(val value: String) {
    init {
        requireMailboxIdentifier("mailbox fact id", value)
    }
}
