/*
 * Checks mailbox identifiers: a value must be non-empty, at most 160 characters long, and use only
 * ASCII letters, digits, '.', '_', ':' and '-'. A failure throws IllegalArgumentException with a
 * message naming the label, and a valid value is returned unchanged so the call can be used
 * inline.
 */
package com.alvora.c2r.core.mesh

private const val MAX_CURSOR_TOKEN_LENGTH = 256
private const val MAX_MAILBOX_IDENTIFIER_LENGTH = 160

internal fun requireMailboxIdentifier(label: String, value: String): String {
    require(value.isNotEmpty()) { "$label must not be empty" }
    require(value.length <= MAX_MAILBOX_IDENTIFIER_LENGTH) { "$label must contain at most $MAX_MAILBOX_IDENTIFIER_LENGTH characters" }
    require(
        value.all { character ->
            character in 'A'..'Z' ||
                character in 'a'..'z' ||
                character in '0'..'9' ||
                character == '.' ||
                character == '_' ||
                character == ':' ||
                character == '-'
        },
    ) { "$label must use only canonical ASCII identifier characters" }
    return value
}
