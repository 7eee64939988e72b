/*
 * Wraps a string identifier that requireMailboxIdentifier checks on construction; toString returns
 * the raw string.
 */
package com.alvora.c2r.core.mesh

@JvmInline
value class MailItemId(val value: String) {
    init {
        requireMailboxIdentifier("mail item id", value)
    }

    override fun toString(): String = value
}
