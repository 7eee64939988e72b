/*
 * Converts SimpleV1Advertisement values to and from the flat key/value map carried in a DNS-SD TXT
 * record, and provides pairing helpers. encode writes the mandatory fields plus each optional
 * field that is present. decode parses them back with strict per-field ranges. Both pass through
 * validateEncodedFields, so every map crossing the boundary meets the per-entry and total byte
 * limits. stablePairKey derives an order-independent pair identifier, and qAndGExactlyMatch checks
 * that a grant answers a specific request. The object holds no mutable state.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest

/**
 * Pure SimpleV1 app-layer advertisement codec for DNS-SD TXT record fields.
 */
object SimpleV1AdvertisementCodec {
    const val APP_ID = "f2"
    /**
     * Total budget for the whole record, counted by encodedSizeBytes including one length byte per
     * entry.
     */
    const val MAX_ENCODED_BYTES = 384

    /**
     * Per-entry cap matching the single length byte DNS-SD puts before each "key=value" string.
     */
    private const val MAX_TXT_ENTRY_BYTES = 255
    /**
     * Number of hex digits of the SHA-256 digest kept in a pair key, which is 96 of its 256 bits.
     */
    private const val PAIR_HASH_HEX_LENGTH = 24

    /**
     * Keys in the order encode inserts them; decode rejects any key not in this list.
     */
    private val fieldOrder =
        listOf(
            "app", "node", "boot", "gen",
            "role", "exit", "epoch", "w", "link", "parent", "route_seq", "route_exp",
            "mode", "peer", "ticket", "layer", "overdue", "wait", "pair", "work_rev", "work_exp",
        )
    private val allowedFields = fieldOrder.toSet()

    fun encode(advertisement: SimpleV1Advertisement): Map<String, String> {
        // Insertion-ordered map, so the output lists fields in fieldOrder order and the record
        // layout stays predictable.
        val fields = linkedMapOf<String, String>()
        fields["app"] = APP_ID
        fields["node"] = advertisement.nodeId
        fields["boot"] = advertisement.bootId
        fields["gen"] = advertisement.generation.toString()
        fields["role"] = advertisement.role.wireValue
        // Optional fields are written only when non-null; a null never becomes an empty value,
        // which validation would reject.
        advertisement.exitNodeId?.let { fields["exit"] = it }
        advertisement.exitEpoch?.let { fields["epoch"] = it.toString() }
        // The gradient is either the literal "B" or a decimal hop count such as "3", which decode
        // reads back within 0..63.
        advertisement.gradient?.let { fields["w"] = when (it) { SimpleV1AdvertisedGradient.B -> "B"; is SimpleV1AdvertisedGradient.W -> it.hopCount.toString() } }
        advertisement.worstLinkClass?.let { fields["link"] = it.toString() }
        advertisement.parentNodeId?.let { fields["parent"] = it }
        advertisement.routeSequence?.let { fields["route_seq"] = it.toString() }
        advertisement.routeExpiresAtEpochMs?.let { fields["route_exp"] = it.toString() }
        fields["mode"] = advertisement.mode.wireValue
        advertisement.peerNodeId?.let { fields["peer"] = it }
        advertisement.ticketId?.let { fields["ticket"] = it }
        advertisement.layer?.let { fields["layer"] = it.wireValue }
        advertisement.overdue?.let { fields["overdue"] = if (it) "1" else "0" }
        advertisement.waitBucket?.let { fields["wait"] = it.toString() }
        advertisement.pairKey?.let { fields["pair"] = it }
        advertisement.workRevision?.let { fields["work_rev"] = it.toString() }
        advertisement.workExpiresAtEpochMs?.let { fields["work_exp"] = it.toString() }
        // Validation runs before returning, so an oversized or malformed record fails here rather
        // than when it is published.
        validateEncodedFields(fields)
        return fields.toMap()
    }

    fun decode(fields: Map<String, String>): SimpleV1Advertisement {
        // Size and syntax checks come first, then the key whitelist and the app identifier, so any
        // bad input throws IllegalArgumentException before an advertisement is built.
        validateEncodedFields(fields)
        require(fields.keys.all { it in allowedFields }) { "unknown TXT field" }
        require(fields["app"] == APP_ID) { "app must be f2" }

        return SimpleV1Advertisement(
            nodeId = requireField(fields, "node"), bootId = requireField(fields, "boot"), generation = parsePositiveLong(requireField(fields, "gen"), "gen"),
            role = enumByWireValue(requireField(fields, "role"), "role") { it.wireValue },
            exitNodeId = fields["exit"], exitEpoch = fields["epoch"]?.let { parsePositiveLong(it, "epoch") },
            gradient = fields["w"]?.let { parseGradient(it) },
            worstLinkClass = fields["link"]?.let { parseBoundedInt(it, "link", 0..3) }, parentNodeId = fields["parent"],
            routeSequence = fields["route_seq"]?.let { parsePositiveLong(it, "route_seq") }, routeExpiresAtEpochMs = fields["route_exp"]?.let { parsePositiveLong(it, "route_exp") },
            mode = enumByWireValue(requireField(fields, "mode"), "mode") { it.wireValue },
            peerNodeId = fields["peer"], ticketId = fields["ticket"],
            layer = fields["layer"]?.let { value -> SimpleV1AdvertisedLayer.values().firstOrNull { it.wireValue == value } ?: throw IllegalArgumentException("invalid layer") },
            overdue = fields["overdue"]?.let { when (it) { "0" -> false; "1" -> true; else -> throw IllegalArgumentException("overdue must be 0 or 1") } },
            waitBucket = fields["wait"]?.let { parseBoundedInt(it, "wait", 0..15) },
            pairKey = fields["pair"], workRevision = fields["work_rev"]?.let { parseNonNegativeLong(it, "work_rev") },
            workExpiresAtEpochMs = fields["work_exp"]?.let { parsePositiveLong(it, "work_exp") },
        )
    }

    /**
     * Each entry costs its UTF-8 bytes plus one length byte; for example "app=f2" counts 6 + 1 =
     * 7.
     */
    fun encodedSizeBytes(fields: Map<String, String>): Int = fields.entries.sumOf { (key, value) -> "$key=$value".toByteArray().size + 1 }

    fun stablePairKey(leftNodeId: String, rightNodeId: String): String {
        requireCompactIdentifier("left node", leftNodeId, 64)
        requireCompactIdentifier("right node", rightNodeId, 64)
        require(leftNodeId != rightNodeId) { "pair endpoints must be distinct" }
        // Sorting makes the key independent of argument order, so both endpoints compute the same
        // value.
        val ordered = listOf(leftNodeId, rightNodeId).sorted()
        // NUL separators and the version prefix keep different id pairs from joining into the same
        // input string.
        val canonical = "f2-pair-v1\u0000${ordered[0]}\u0000${ordered[1]}"
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
        // Result is "p-" followed by 24 lowercase hex characters, 26 characters in all.
        return "p-${digest.joinToString(separator = "") { "%02x".format(it) }.take(PAIR_HASH_HEX_LENGTH)}"
    }

    /**
     * True only when the request is mode Q, the grant is mode G, each names the other as peer, and
     * every work field matches, with two nulls counting as equal.
     */
    fun qAndGExactlyMatch(request: SimpleV1Advertisement, grant: SimpleV1Advertisement): Boolean =
        request.mode == SimpleV1AdvertisementMode.REQUEST && grant.mode == SimpleV1AdvertisementMode.GRANT &&
            request.nodeId == grant.peerNodeId && request.peerNodeId == grant.nodeId &&
            request.ticketId == grant.ticketId && request.layer == grant.layer && request.overdue == grant.overdue &&
            request.waitBucket == grant.waitBucket && request.pairKey == grant.pairKey &&
            request.workRevision == grant.workRevision && request.workExpiresAtEpochMs == grant.workExpiresAtEpochMs

    private fun validateEncodedFields(fields: Map<String, String>) {
        require(fields.isNotEmpty()) { "TXT record must not be empty" }
        fields.forEach { (key, value) ->
            require(key.isNotEmpty() && value.isNotEmpty()) { "optional blank TXT fields must be omitted" }
            require(ASCII_FIELD_KEY.matches(key)) { "invalid TXT field name" }
            require("$key=$value".toByteArray().size <= MAX_TXT_ENTRY_BYTES) { "TXT field exceeds the DNS-SD entry limit" }
        }
        require(encodedSizeBytes(fields) <= MAX_ENCODED_BYTES) { "TXT record exceeds 384 UTF-8 bytes" }
    }

    private fun parseGradient(value: String): SimpleV1AdvertisedGradient =
        if (value == "B") SimpleV1AdvertisedGradient.B else SimpleV1AdvertisedGradient.W(parseBoundedInt(value, "w", 0..63))

    private fun requireField(fields: Map<String, String>, name: String): String =
        fields[name] ?: throw IllegalArgumentException("$name is required")

    private fun parsePositiveLong(value: String, field: String): Long =
        parseNonNegativeLong(value, field).also { require(it > 0L) { "$field must be positive" } }

    private fun parseNonNegativeLong(value: String, field: String): Long {
        require(CANONICAL_DECIMAL.matches(value)) { "$field must be a canonical non-negative decimal" }
        // A string that passes the pattern but exceeds Long.MAX_VALUE makes toLongOrNull return
        // null, and is reported as out of range.
        return value.toLongOrNull() ?: throw IllegalArgumentException("$field is out of range")
    }

    private fun parseBoundedInt(value: String, field: String, range: IntRange): Int {
        val parsed = parseNonNegativeLong(value, field)
        // Checked before toInt, which would otherwise wrap; 4294967296 would become 0 and pass a
        // 0..3 range.
        require(parsed <= Int.MAX_VALUE) { "$field is out of range" }
        return parsed.toInt().also { require(it in range) { "$field must be in $range" } }
    }

    /**
     * Matches the received text against each constant's wire string; an unmatched value throws an
     * error naming the field.
     */
    private inline fun <reified T : Enum<T>> enumByWireValue(value: String, field: String, wireValue: (T) -> String): T =
        enumValues<T>().firstOrNull { wireValue(it) == value } ?: throw IllegalArgumentException("invalid $field")
}
