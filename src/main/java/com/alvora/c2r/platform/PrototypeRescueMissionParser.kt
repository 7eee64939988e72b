/*
 * Validates rescue mission assignments from a server and turns them into
 * PrototypeServerMissionAssignment values, returning null for anything it rejects.
 * parseServerMessage checks the outer message's type and node targeting, then passes the body
 * string to parseEnvelope. parseEnvelope parses the body as a JSON object with an exact key set
 * and checks version, revision, identifiers, times, coordinates and status. It then rebuilds the
 * canonical JSON text and its SHA-256 hash, and the input must match that text character for
 * character. The object keeps no mutable state; its constants and regexes are shared by every
 * call.
 */
package com.alvora.c2r.platform

import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object PrototypeRescueMissionParser {
    /**
     * The limit counts UTF-8 bytes, not characters, so a body with multibyte characters hits it
     * before 8192 characters.
     */
    private const val MAX_MISSION_BYTES = 8 * 1024
    /**
     * 120,000 ms is how far the issue and fix times may run ahead of the caller's clock.
     */
    private const val MAX_FUTURE_SKEW_MILLIS = 2L * 60L * 1000L
    private const val MAX_MISSION_REVISION = 1_000_000

    private val json = Json {
        ignoreUnknownKeys = false
    }
    private val priorities = setOf("critical", "high", "normal", "low")
    /**
     * Compared with the parsed keys by set equality, so a missing or extra field fails but key
     * order here does not matter. Field order is enforced later by the canonical text check.
     */
    private val EXPECTED_KEYS = linkedSetOf(
        "schema",
        "version_major",
        "version_minor",
        "mission_id",
        "revision",
        "assignment_id",
        "victim_node_id",
        "assigned_rescuer_node_id",
        "source_sos_id",
        "priority",
        "issued_at_epoch_ms",
        "expires_at_epoch_ms",
        "target_latitude",
        "target_longitude",
        "target_accuracy_meters",
        "target_fix_at_epoch_ms",
        "lifecycle_status",
        "payload_hash",
    )
    /**
     * Only lowercase hex passes, which is the same form sha256Hex produces.
     */
    private val PAYLOAD_HASH_PATTERN = Regex("sha256:[a-f0-9]{64}")
    /**
     * Only plain decimal integers pass: 0, 42 and -7 match, while 007, +7, 7.0 and 1e3 do not.
     */
    private val CANONICAL_INTEGER_PATTERN = Regex("-?(0|[1-9][0-9]*)")

    fun parseServerMessage(
        message: JsonObject,
        localNodeId: String,
        nowEpochMillis: Long,
        acceptRemoteTarget: Boolean = false,
    ): PrototypeServerMissionAssignment? {
        // message_type takes precedence over type. A missing or different value returns null, so
        // the message is simply ignored.
        val messageType = message["message_type"]?.jsonPrimitive?.contentOrNull
            ?: message["type"]?.jsonPrimitive?.contentOrNull
        if (!messageType.equals("MISSION_ASSIGNMENT_V1", ignoreCase = true)) return null
        val scope = message["target_scope"]?.jsonPrimitive?.contentOrNull.orEmpty().lowercase()
        val targetNodeId = message["target_node_id"]?.jsonPrimitive?.contentOrNull
            ?: message["target_node"]?.jsonPrimitive?.contentOrNull
        if (scope != "node" || targetNodeId.isNullOrBlank()) return null
        // By default only messages addressed to this node pass. With acceptRemoteTarget the target
        // node replaces the local ID below, so the envelope's rescuer must equal the target node.
        if (!acceptRemoteTarget && targetNodeId != localNodeId) return null

        // A missing ID or body falls back to an empty string instead of null, and parseEnvelope
        // then runs its own checks on it.
        val serverRecordId = message["server_id"]?.jsonPrimitive?.contentOrNull
            ?: message["id"]?.jsonPrimitive?.contentOrNull
            .orEmpty()
        val body = message["body"]?.jsonPrimitive?.contentOrNull
            ?: message["message"]?.jsonPrimitive?.contentOrNull
            .orEmpty()
        return parseEnvelope(
            serverRecordId = serverRecordId,
            missionJson = body,
            localNodeId = if (acceptRemoteTarget) targetNodeId else localNodeId,
            nowEpochMillis = nowEpochMillis,
        )
    }

    /**
     * Each failed require, missing key, wrong JSON shape or parse error throws inside runCatching
     * and becomes a null result, so callers see only a full assignment or null.
     */
    fun parseEnvelope(
        serverRecordId: String,
        missionJson: String,
        localNodeId: String,
        nowEpochMillis: Long,
        allowExpired: Boolean = false,
        minimumRevisionExclusive: Int? = null,
    ): PrototypeServerMissionAssignment? = runCatching {
        require(serverRecordId.isMissionIdentifier()) { "mission server record ID is invalid" }
        require(localNodeId.isMissionIdentifier()) { "local node ID is invalid" }
        // The size check runs before parsing, so oversized input is never parsed.
        require(missionJson.toByteArray(Charsets.UTF_8).size <= MAX_MISSION_BYTES) {
            "mission envelope is too large"
        }
        val obj = json.parseToJsonElement(missionJson).jsonObject
        require(obj.keys == EXPECTED_KEYS) { "mission envelope fields are invalid" }
        require(obj.requiredText("schema") == "alvora.rescue_mission")
        require(obj.requiredInt("version_major") == 1)
        require(obj.requiredInt("version_minor") == 0)
        val revision = obj.requiredInt("revision")
        require(revision in 1..MAX_MISSION_REVISION) { "mission revision is invalid" }
        // Set this to the revision already held to reject replays. With current 4, revision 5
        // passes but 4 or lower fails.
        minimumRevisionExclusive?.let { current ->
            require(current in 1..MAX_MISSION_REVISION)
            require(revision > current) { "mission revision is stale" }
        }
        val missionId = obj.requiredIdentifier("mission_id")
        val assignmentId = obj.requiredIdentifier("assignment_id")
        val victimNodeId = obj.requiredIdentifier("victim_node_id")
        val assignedRescuerNodeId = obj.requiredIdentifier("assigned_rescuer_node_id")
        // The mission is accepted only by the rescuer it names, and the victim must be a different
        // node.
        require(assignedRescuerNodeId == localNodeId) { "mission targets another rescuer" }
        require(victimNodeId != assignedRescuerNodeId) { "victim and rescuer must differ" }
        val sourceSosId = obj.requiredIdentifier("source_sos_id")
        val priority = obj.requiredText("priority")
        require(priority in priorities) { "mission priority is invalid" }
        val issuedAt = obj.requiredLong("issued_at_epoch_ms")
        val expiresAt = obj.requiredLong("expires_at_epoch_ms")
        val targetFixAt = obj.requiredLong("target_fix_at_epoch_ms")
        // With now 1,000,000 and expiresAt 1,000,000, the mission fails as expired unless
        // allowExpired is set. expiresAt must also be strictly after issuedAt.
        require(issuedAt > 0L && expiresAt > issuedAt && (allowExpired || nowEpochMillis < expiresAt)) {
            "mission is expired"
        }
        // With now 1,000,000, issuedAt may be at most 1,120,000. The same bound applies to the fix
        // time below.
        require(issuedAt <= nowEpochMillis + MAX_FUTURE_SKEW_MILLIS)
        require(targetFixAt > 0L && targetFixAt <= nowEpochMillis + MAX_FUTURE_SKEW_MILLIS)
        val latitude = obj.requiredDouble("target_latitude")
        val longitude = obj.requiredDouble("target_longitude")
        val accuracy = obj.requiredDouble("target_accuracy_meters")
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        // The exact point 0,0 is rejected even though both values are in range.
        require(!(latitude == 0.0 && longitude == 0.0))
        require(accuracy > 0.0 && accuracy.isFinite())
        require(obj.requiredText("lifecycle_status") == "assigned")
        val payloadHash = obj.requiredText("payload_hash")
        require(payloadHash.matches(PAYLOAD_HASH_PATTERN)) { "mission payload hash is invalid" }
        // The text is rebuilt from parsed values, not copied from the input, so numbers are
        // reformatted: a latitude sent as 12.5 is written here as 12.5000000.
        val canonical = canonicalJson(
            missionId,
            revision,
            assignmentId,
            victimNodeId,
            assignedRescuerNodeId,
            sourceSosId,
            priority,
            issuedAt,
            expiresAt,
            latitude,
            longitude,
            accuracy,
            targetFixAt,
        )
        val expectedHash = "sha256:${sha256Hex(canonical)}"
        // The hash covers the canonical text without payload_hash, so every field except the hash
        // itself is bound by it.
        require(payloadHash == expectedHash) { "mission payload hash mismatch" }
        // The envelope must be exactly the canonical form with the hash appended as the last field.
        val canonicalEnvelope = canonical.dropLast(1) + ",\"payload_hash\":\"$expectedHash\"}"
        // Extra whitespace, reordered fields or differently formatted numbers fail here even when
        // the hash matched.
        require(missionJson == canonicalEnvelope) { "mission envelope is not canonical" }
        PrototypeServerMissionAssignment(
            serverRecordId = serverRecordId,
            missionId = missionId,
            revision = revision,
            assignmentId = assignmentId,
            victimNodeId = victimNodeId,
            rescuerNodeId = assignedRescuerNodeId,
            sourceSosId = sourceSosId,
            priority = priority,
            issuedAtEpochMillis = issuedAt,
            expiresAtEpochMillis = expiresAt,
            targetLatitude = latitude,
            targetLongitude = longitude,
            targetAccuracyMeters = accuracy,
            targetFixAtEpochMillis = targetFixAt,
            payloadHash = payloadHash,
            missionEnvelopeJson = missionJson,
        )
    }.getOrNull()

    /**
     * Field order follows EXPECTED_KEYS without payload_hash. Coordinates use 7 decimals and
     * accuracy uses 2, and the sender must format them the same way.
     */
    private fun canonicalJson(
        missionId: String,
        revision: Int,
        assignmentId: String,
        victimNodeId: String,
        assignedRescuerNodeId: String,
        sourceSosId: String,
        priority: String,
        issuedAtEpochMillis: Long,
        expiresAtEpochMillis: Long,
        targetLatitude: Double,
        targetLongitude: Double,
        targetAccuracyMeters: Double,
        targetFixAtEpochMillis: Long,
    ) = buildString {
        append("""{"schema":"alvora.rescue_mission"""")
        append(""","version_major":1""")
        append(""","version_minor":0""")
        append(""","mission_id":"$missionId"""")
        append(""","revision":$revision""")
        append(""","assignment_id":"$assignmentId"""")
        append(""","victim_node_id":"$victimNodeId"""")
        append(""","assigned_rescuer_node_id":"$assignedRescuerNodeId"""")
        append(""","source_sos_id":"$sourceSosId"""")
        append(""","priority":"$priority"""")
        append(""","issued_at_epoch_ms":$issuedAtEpochMillis""")
        append(""","expires_at_epoch_ms":$expiresAtEpochMillis""")
        append(""","target_latitude":${fixed(targetLatitude, 7)}""")
        append(""","target_longitude":${fixed(targetLongitude, 7)}""")
        append(""","target_accuracy_meters":${fixed(targetAccuracyMeters, 2)}""")
        append(""","target_fix_at_epoch_ms":$targetFixAtEpochMillis""")
        append(""","lifecycle_status":"assigned"}""")
    }

    /**
     * getValue throws for a missing key, and jsonPrimitive throws for an object or array. Both are
     * caught by parseEnvelope's runCatching.
     */
    private fun JsonObject.requiredText(key: String) = getValue(key).jsonPrimitive.content

    private fun JsonObject.requiredIdentifier(key: String) =
        requiredText(key).also { require(it.isMissionIdentifier()) { "$key is invalid" } }

    /**
     * The isString check rejects a quoted number such as "5", and the pattern rejects forms like
     * 05 that would otherwise parse.
     */
    private fun JsonObject.requiredInt(key: String) =
        getValue(key).jsonPrimitive.let { primitive ->
            require(!primitive.isString && primitive.content.matches(CANONICAL_INTEGER_PATTERN)) {
                "$key is not an integer"
            }
            // A value such as 3000000000 matches the pattern but does not fit in Int, so it fails
            // here.
            primitive.intOrNull ?: error("$key is outside integer bounds")
        }

    private fun JsonObject.requiredLong(key: String) =
        getValue(key).jsonPrimitive.let { primitive ->
            require(!primitive.isString && primitive.content.matches(CANONICAL_INTEGER_PATTERN)) {
                "$key is not an integer"
            }
            primitive.longOrNull ?: error("$key is outside long bounds")
        }

    /**
     * NaN and infinities are rejected, so later range checks only see finite numbers.
     */
    private fun JsonObject.requiredDouble(key: String) =
        getValue(key).jsonPrimitive.doubleOrNull
            ?.takeIf { it.isFinite() }
            ?: error("$key is not finite")

    /**
     * Comparing with 0.0 is also true for -0.0, which is then written as 0.0000000 rather than
     * -0.0000000. Locale.US keeps the decimal point a period.
     */
    private fun fixed(value: Double, decimalPlaces: Int) =
        "%.${decimalPlaces}f".format(Locale.US, if (value == 0.0) 0.0 else value)

    /**
     * Each byte is formatted as two lowercase hex digits, giving 64 characters for the 32-byte
     * digest, the form PAYLOAD_HASH_PATTERN expects.
     */
    private fun sha256Hex(value: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
