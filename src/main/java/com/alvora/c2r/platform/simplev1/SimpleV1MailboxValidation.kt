/*
 * Checks the values that go into and come out of the simple-v1 mailbox codec. A server response is
 * sized by requireBoundedJsonTree first, and then typed values are pulled out with the JsonObject
 * readers. Each optional reader treats a missing key and a JSON null alike as absent, and its
 * require twin turns absence into a protocol failure. The wire helpers turn endpoints into strings
 * and back, decode Base64 bodies and join parts with length prefixes.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** Validation and JSON helpers of the mailbox codec. Caller input fails through require; server values through protocolFailure. */

private const val MAX_JSON_INTEGER = 9_007_199_254_740_991L
/**
 * Upper bound used by requireBoundedCount, so a batch holds at most 24 items.
 */
private const val MAX_MAILBOX_ITEMS = 24
/**
 * The root counts as depth 1, so {"a":{"b":1}} reaches depth 3.
 */
private const val MAX_JSON_DEPTH = 8
/**
 * Only values are counted, not object keys. The root counts as one element.
 */
private const val MAX_JSON_ELEMENTS = 16_384

/**
 * Holds the name of every UserVisibleDeliveryState entry. The linked set keeps declaration order,
 * so strings can be checked against the enum by name.
 */
internal val DELIVERY_PROJECTIONS: Set<String> = UserVisibleDeliveryState.entries.mapTo(linkedSetOf()) { it.name }

/**
 * Returning Nothing lets callers write `?: protocolFailure(...)`, and the compiler then treats the
 * result as non-null.
 */
internal fun protocolFailure(message: String): Nothing = throw SimpleV1MailboxProtocolException(message)

/**
 * The length cap is checked first. Every other identifier rule comes from the core
 * requireIdentifier this delegates to.
 */
internal fun requireIdentifier(label: String, value: String, maxLength: Int = 160): String {
    require(value.length <= maxLength) { "$label must contain at most $maxLength characters" }
    return com.alvora.c2r.core.model.requireIdentifier(label, value)
}

internal fun requireValidEpoch(label: String, value: Long) {
    // The range is inclusive: 0 and negative values fail, and so does anything above 2^53 − 1.
    require(value in 1L..MAX_JSON_INTEGER) { "$label is outside the supported epoch range" }
}

internal fun requireValidEpoch(label: String, value: EpochMillis) = requireValidEpoch(label, value.value)

internal fun requireSha256(label: String, value: String) = com.alvora.c2r.core.model.requireSha256Hex(label, value)

internal fun requireBoundedCount(label: String, count: Int, allowEmpty: Boolean) {
    // allowEmpty only moves the lower bound: false gives 1..24 and true gives 0..24. A count of 25
    // fails either way.
    require(count in (if (allowEmpty) 0 else 1)..MAX_MAILBOX_ITEMS) {
        "$label count must be in ${if (allowEmpty) 0 else 1}..$MAX_MAILBOX_ITEMS"
    }
}

internal fun requireCursor(cursor: String) {
    // The cursor must be 1 to 256 characters, each printable ASCII from '!' to '~'. A space, a
    // control character or any non-ASCII character fails.
    require(cursor.length in 1..256 && cursor.all { it.code in 0x21..0x7E }) { "mailbox cursor is invalid" }
}

/**
 * Counts encoded bytes rather than chars, so "é" gives 2.
 */
internal fun utf8Size(value: String): Int = value.toByteArray(Charsets.UTF_8).size

internal fun String.sha256Hex(): String = com.alvora.c2r.core.model.sha256Hex(this)

/** Appends the UTF-8 byte length, a colon and the value, so no two part lists share one text. */
internal fun StringBuilder.appendLengthPrefixed(value: String) {
    // Parts "ab" then "c" give "2:ab1:c", while "a" then "bc" give "1:a2:bc". The prefix is in
    // bytes, so "é" gives "2:é".
    append(utf8Size(value)).append(':').append(value)
}

/** Nodes travel as their bare id (the NODE: form is accepted too); the server as "SERVER". */
internal fun OperationalEndpoint.wireValue(): String = when (this) {
    OperationalEndpoint.Server -> "SERVER"
    is OperationalEndpoint.Node -> nodeId.value
}

internal fun parseEndpoint(value: String): OperationalEndpoint = when {
    // Only the exact text "SERVER" maps to the server. Any other value loses one leading "NODE:",
    // so "NODE:N-1" and "N-1" give the same node.
    value == "SERVER" -> OperationalEndpoint.Server
    else -> try {
        OperationalEndpoint.Node(NodeId(value.removePrefix("NODE:")))
    } catch (error: IllegalArgumentException) {
        // NodeId's own check decides validity, and its IllegalArgumentException is rethrown as a
        // protocol failure with the cause kept.
        throw SimpleV1MailboxProtocolException("mailbox endpoint is invalid", error)
    }
}

internal fun decodeCanonicalBody(value: String): ByteArray = try {
    // Uses the basic Base64 alphabet, so URL-safe characters or line breaks make decoding fail.
    Base64.getDecoder().decode(value)
} catch (error: IllegalArgumentException) {
    throw SimpleV1MailboxProtocolException("canonical body is not valid Base64", error)
}

internal fun List<String>.toLinkedHashSetStrict(label: String): Set<String> {
    // Keeps the first-seen order. ["a","b","a"] gives a set of 2 against a list of 3, so it fails.
    val set = LinkedHashSet(this)
    if (set.size != size) protocolFailure("$label contain a duplicate")
    return set
}

/** Refuses trees deeper than 8 levels or with more than 16384 elements before any field is read. */
internal fun requireBoundedJsonTree(root: JsonElement) {
    // The counter is shared by every nested visit call through the closure, so it totals the whole
    // tree.
    var elements = 0
    fun visit(element: JsonElement, depth: Int) {
        // Depth is checked before the count. A leaf under eight nested containers sits at depth 9
        // and fails.
        if (depth > MAX_JSON_DEPTH) protocolFailure("mailbox response nests too deeply")
        // The pre-increment counts this element before the comparison, so element 16385 is the
        // first to fail.
        if (++elements > MAX_JSON_ELEMENTS) protocolFailure("mailbox response has too many elements")
        when (element) {
            is JsonObject -> element.values.forEach { visit(it, depth + 1) }
            is JsonArray -> element.forEach { visit(it, depth + 1) }
            else -> Unit
        }
    }
    visit(root, 1)
}

internal fun JsonElement.requireObject(label: String): JsonObject =
    this as? JsonObject ?: protocolFailure("$label must be a JSON object")

internal fun JsonElement.requirePrimitiveString(label: String): String =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: protocolFailure("$label must hold strings")

/**
 * A missing key and an explicit null both read as absent, so optional readers return null for
 * either.
 */
private fun JsonObject.present(key: String): JsonElement? = this[key]?.takeUnless { it is JsonNull }

internal fun JsonObject.optionalString(key: String, maxLength: Int): String? = present(key)?.let { value ->
    val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: protocolFailure("$key must be a string")
    // maxLength counts UTF-16 chars here, not UTF-8 bytes.
    if (text.length > maxLength) protocolFailure("$key exceeds $maxLength characters")
    text
}

internal fun JsonObject.requireString(key: String, maxLength: Int): String =
    optionalString(key, maxLength) ?: protocolFailure("$key is missing")

internal fun JsonObject.optionalIdentifier(key: String, maxLength: Int = 160): String? =
    optionalString(key, maxLength)?.also { value ->
        try {
            requireIdentifier(key, value, maxLength)
        } catch (error: IllegalArgumentException) {
            // The core IllegalArgumentException becomes a protocol failure, so a bad server
            // identifier is reported like any other bad server value.
            throw SimpleV1MailboxProtocolException("$key is not a valid identifier", error)
        }
    }

internal fun JsonObject.requireIdentifier(key: String, maxLength: Int = 160): String =
    optionalIdentifier(key, maxLength) ?: protocolFailure("$key is missing")

internal fun JsonObject.requireSha256(key: String): String = requireString(key, 64).also { value ->
    if (value.length != 64 || !value.all { it in '0'..'9' || it in 'a'..'f' }) protocolFailure("$key is not a SHA-256 hex value")
}

internal fun JsonObject.optionalLong(key: String, min: Long, max: Long = MAX_JSON_INTEGER): Long? = present(key)?.let { value ->
    val number = (value as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
        ?: protocolFailure("$key must be an integer")
    // The bounds are inclusive, so with min 1 a value of 0 fails.
    if (number !in min..max) protocolFailure("$key is outside $min..$max")
    number
}

internal fun JsonObject.requireLong(key: String, min: Long, max: Long = MAX_JSON_INTEGER): Long =
    optionalLong(key, min, max) ?: protocolFailure("$key is missing")

/**
 * Uses the same 1..2^53 − 1 range as requireValidEpoch applies to caller input.
 */
internal fun JsonObject.requireEpoch(key: String): Long = requireLong(key, 1)

internal fun JsonObject.optionalBoolean(key: String): Boolean? = present(key)?.let { value ->
    (value as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: protocolFailure("$key must be a boolean")
}

internal fun JsonObject.requireBoolean(key: String): Boolean = optionalBoolean(key) ?: protocolFailure("$key is missing")

internal fun JsonObject.optionalArray(key: String): JsonArray? =
    present(key)?.let { it as? JsonArray ?: protocolFailure("$key must be an array") }

internal fun JsonObject.requireArray(key: String): JsonArray = optionalArray(key) ?: protocolFailure("$key is missing")
