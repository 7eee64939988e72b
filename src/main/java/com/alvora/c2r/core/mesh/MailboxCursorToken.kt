/*
 * Wraps a cursor string that is checked at construction: it must have 1 to 256 characters and no
 * control characters.
 */
package com.alvora.c2r.core.mesh

@JvmInline
value class MailboxCursorToken(val value: String) {
    init {
        require(value.isNotEmpty() && value.length <= 256) {
            "mailbox cursor token must contain 1..256 characters"
        }
        require(value.none(Char::isISOControl)) {
            "mailbox cursor token must not contain control characters"
        }
    }
}
