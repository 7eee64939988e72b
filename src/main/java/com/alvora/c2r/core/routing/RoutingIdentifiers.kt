/*
 * Validation helpers: one checks a routing identifier against a fixed ASCII alphabet and a length
 * limit, and the other increments a non-negative counter with an overflow check.
 */
package com.alvora.c2r.core.routing

private const val MAX_ROUTING_IDENTIFIER_LENGTH = 160

fun requireRoutingIdentifier(
    label: String,
    value: String,
): String {
    require(value.isNotEmpty()) { "$label must not be empty" }
    require(value.length <= MAX_ROUTING_IDENTIFIER_LENGTH) {
        "$label must contain at most $MAX_ROUTING_IDENTIFIER_LENGTH characters"
    }
    // The ranges are literal ASCII, so accented letters, spaces and slashes all fail.
    require(
        value.all { character ->
            character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' ||
                character == '.' || character == '_' || character == ':' || character == '-'
        },
    ) {
        "$label must use only canonical ASCII letters, digits, '.', '_', ':', or '-'"
    }
    return value
}

/**
 * Negative input raises IllegalArgumentException and Long.MAX_VALUE raises IllegalStateException;
 * 0 returns 1.
 */
fun Long.checkedNonNegativeIncrement(label: String): Long {
    require(this >= 0L) { "$label must not be negative" }
    check(this < Long.MAX_VALUE) { "$label overflow" }
    return this + 1L
}
