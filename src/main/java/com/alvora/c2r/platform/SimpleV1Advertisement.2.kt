package com.alvora.c2r.platform

private val COMPACT_IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")

internal val ASCII_FIELD_KEY = Regex("[a-z][a-z_]*")

internal val CANONICAL_DECIMAL = Regex("0|[1-9][0-9]*")

/**
 * The byte limit is checked after the ASCII pattern passes, so byte length equals character count.
 */
internal fun requireCompactIdentifier(field: String, value: String, maxBytes: Int) {
    require(value.matches(COMPACT_IDENTIFIER)) { "$field must be a compact ASCII identifier" }
    require(value.toByteArray().size <= maxBytes) { "$field exceeds $maxBytes bytes" }
}
