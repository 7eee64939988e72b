/*
 * Checks that an identifier is non-empty, at most 160 characters, and uses only ASCII letters,
 * digits, '.', '_', ':' or '-'. It returns the same string, or throws IllegalArgumentException
 * naming the label.
 */
package com.alvora.c2r.core.model

private const val MAX_IDENTIFIER_LENGTH = 160

fun requireIdentifier(
    label: String,
    value: String,
): String {
    require(value.isNotEmpty()) { "$label must not be empty" }
    require(value.length <= MAX_IDENTIFIER_LENGTH) {
        "$label must contain at most $MAX_IDENTIFIER_LENGTH characters"
    }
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
    ) { "$label must use only canonical ASCII letters, digits, '.', '_', ':', or '-'" }
    return value
}
