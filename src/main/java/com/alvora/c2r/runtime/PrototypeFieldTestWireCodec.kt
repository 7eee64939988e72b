/*
 * Builds, serializes and checks the pipe-delimited wire bodies for field-test probes, probe ACKs
 * and server ACKs, each starting with its own version tag. A probe's hash is SHA-256 over its
 * first nine canonical fields, so createProbe, encodeProbe and decodeProbe all share
 * canonicalProbeFields to keep the hashed text identical. Each decoder parses, reruns the same
 * checks the encoder applies, and throws IllegalArgumentException on any mismatch. probeSetDigest
 * condenses a full, gap-free set of probes into one hash carried by the server ACK.
 */
package com.alvora.c2r.runtime

import java.security.MessageDigest
import java.util.UUID

object PrototypeFieldTestWireCodec {
    /**
     * Sets both the valid sequence range 1..100 and the exact size of a probe set, so probes, ACKs
     * and the digest all depend on it.
     */
    const val PROBE_COUNT: Int = 100
    /**
     * Each decoder requires field 0 to equal its own version constant, which keeps the three body
     * kinds from being read as one another.
     */
    private const val PROBE_VERSION = ""
    private const val PROBE_ACK_VERSION = ""
    private const val SERVER_ACK_VERSION = ""

    fun createProbe(
        sessionId: String,
        mode: PrototypeFieldTestMode,
        sequence: Int,
        originNodeId: String,
        targetNodeId: String,
        gatewayNodeId: String?,
        createdAtEpochMillis: Long,
        route: List<String>,
    ): PrototypeFieldTestProbePayload {
        // The hash is taken over the canonical text before the payload exists, so it covers the
        // version tag and all nine fields.
        val canonical = canonicalProbeFields(
            sessionId = sessionId,
            mode = mode,
            sequence = sequence,
            originNodeId = originNodeId,
            targetNodeId = targetNodeId,
            gatewayNodeId = gatewayNodeId,
            createdAtEpochMillis = createdAtEpochMillis,
            route = route,
        )
        val payload = PrototypeFieldTestProbePayload(
            sessionId = sessionId,
            mode = mode,
            sequence = sequence,
            originNodeId = originNodeId,
            targetNodeId = targetNodeId,
            gatewayNodeId = gatewayNodeId,
            createdAtEpochMillis = createdAtEpochMillis,
            route = route,
            payloadHash = sha256Hex(canonical),
        )
        // Validation runs after hashing, so a bad input is rejected only after the hash has been
        // computed.
        validateProbe(payload)
        return payload
    }

    fun encodeProbe(payload: PrototypeFieldTestProbePayload): String {
        validateProbe(payload)
        // This reuses the stored payloadHash instead of recomputing it; validateProbe checks only
        // that it is 64 lowercase hex characters.
        return canonicalProbeFields(
            sessionId = payload.sessionId,
            mode = payload.mode,
            sequence = payload.sequence,
            originNodeId = payload.originNodeId,
            targetNodeId = payload.targetNodeId,
            gatewayNodeId = payload.gatewayNodeId,
            createdAtEpochMillis = payload.createdAtEpochMillis,
            route = payload.route,
        ) + "|${payload.payloadHash}"
    }

    fun decodeProbe(body: String): PrototypeFieldTestProbePayload {
        // Splitting on '|' is unambiguous because node IDs cannot contain '|' or '>' and a
        // canonical UUID holds neither.
        val fields = body.split('|')
        require(fields.size == 10 && fields[0] == PROBE_VERSION) { "unsupported field-test probe" }
        val payload = PrototypeFieldTestProbePayload(
            sessionId = fields[1],
            mode = PrototypeFieldTestMode.entries.first { it.wireValue == fields[2] },
            sequence = fields[3].toInt(),
            originNodeId = fields[4],
            targetNodeId = fields[5],
            gatewayNodeId = fields[6].takeIf(String::isNotBlank),
            createdAtEpochMillis = fields[7].toLong(),
            route = fields[8].split('>').filter(String::isNotBlank),
            payloadHash = fields[9],
        )
        validateProbe(payload)
        // Rejoining the first nine fields rebuilds the canonical text, e.g. route "node-a>gw-1"
        // hashes exactly as it was sent.
        val expected = sha256Hex(fields.take(9).joinToString("|"))
        require(expected == payload.payloadHash) { "field-test probe hash mismatch" }
        return payload
    }

    fun encodeProbeAck(payload: PrototypeFieldTestProbeAckPayload): String {
        validateSessionId(payload.sessionId)
        require(payload.sequence in 1..PROBE_COUNT) { "probe ACK sequence is invalid" }
        // The packet ID must follow the fixed pattern, e.g. sequence 7 needs "ftp-<sessionId>-7".
        require(payload.packetId == "ftp-${payload.sessionId}-${payload.sequence}") { "probe ACK packet identity mismatch" }
        requireHash(payload.payloadHash)
        return listOf(
            PROBE_ACK_VERSION,
            payload.sessionId,
            payload.sequence,
            payload.packetId,
            payload.payloadHash,
        ).joinToString("|")
    }

    fun decodeProbeAck(body: String): PrototypeFieldTestProbeAckPayload {
        val fields = body.split('|')
        require(fields.size == 5 && fields[0] == PROBE_ACK_VERSION) { "unsupported field-test probe ACK" }
        val payload = PrototypeFieldTestProbeAckPayload(
            sessionId = fields[1],
            sequence = fields[2].toInt(),
            packetId = fields[3],
            payloadHash = fields[4],
        )
        // The encoder is called only for its checks, and its output is discarded.
        encodeProbeAck(payload)
        return payload
    }

    fun encodeServerAck(payload: PrototypeFieldTestServerAckPayload): String {
        validateSessionId(payload.sessionId)
        // Only a complete set is accepted, so a count of 99 or 101 fails.
        require(payload.acknowledgedCount == PROBE_COUNT) { "server ACK must represent the exact $PROBE_COUNT-probe set" }
        requireHash(payload.probeSetDigest)
        return listOf(
            SERVER_ACK_VERSION,
            payload.sessionId,
            payload.acknowledgedCount,
            payload.probeSetDigest,
        ).joinToString("|")
    }

    fun decodeServerAck(body: String): PrototypeFieldTestServerAckPayload {
        val fields = body.split('|')
        require(fields.size == 4 && fields[0] == SERVER_ACK_VERSION) { "unsupported field-test server ACK" }
        val payload = PrototypeFieldTestServerAckPayload(
            sessionId = fields[1],
            acknowledgedCount = fields[2].toInt(),
            probeSetDigest = fields[3],
        )
        encodeServerAck(payload)
        return payload
    }

    fun probeSetDigest(probes: Collection<PrototypeFieldTestProbePayload>): String {
        // Together with the sequence check below, this rejects duplicates: 100 records with one
        // sequence repeated must skip another.
        require(probes.size == PROBE_COUNT) { "probe set must contain exactly $PROBE_COUNT records" }
        val normalized = probes.sortedBy(PrototypeFieldTestProbePayload::sequence)
        require(normalized.map(PrototypeFieldTestProbePayload::sequence) == (1..PROBE_COUNT).toList()) {
            "probe set sequences must be exactly 1..$PROBE_COUNT"
        }
        // Each probe adds one line of the form "sequence|packetId|payloadHash", ordered by
        // sequence so the input order does not change the digest.
        return sha256Hex(normalized.joinToString("\n") { "${it.sequence}|${it.packetId}|${it.payloadHash}" })
    }

    /**
     * A null gateway becomes an empty field, so the body always has the same field count.
     */
    private fun canonicalProbeFields(
        sessionId: String,
        mode: PrototypeFieldTestMode,
        sequence: Int,
        originNodeId: String,
        targetNodeId: String,
        gatewayNodeId: String?,
        createdAtEpochMillis: Long,
        route: List<String>,
    ): String = listOf(
        PROBE_VERSION,
        sessionId,
        mode.wireValue,
        sequence,
        originNodeId,
        targetNodeId,
        gatewayNodeId.orEmpty(),
        createdAtEpochMillis,
        route.joinToString(">"),
    ).joinToString("|")

    private fun validateProbe(payload: PrototypeFieldTestProbePayload) {
        validateSessionId(payload.sessionId)
        require(payload.sequence in 1..PROBE_COUNT) { "probe sequence is invalid" }
        requireNodeId(payload.originNodeId)
        requireNodeId(payload.targetNodeId)
        payload.gatewayNodeId?.let(::requireNodeId)
        require(payload.createdAtEpochMillis > 0L) { "probe time must be positive" }
        // A route holds one to eight hops, starts at the origin, ends at the target and visits no
        // node twice.
        require(payload.route.isNotEmpty() && payload.route.size <= 8) { "probe route is invalid" }
        payload.route.forEach(::requireNodeId)
        require(payload.route.distinct().size == payload.route.size) { "probe route must be loop-free" }
        require(payload.route.first() == payload.originNodeId) { "probe route must start at origin" }
        require(payload.route.last() == payload.targetNodeId) { "probe route must end at target" }
        when (payload.mode) {
            // A direct probe is a single hop from origin to target with no gateway.
            PrototypeFieldTestMode.DIRECT -> {
                require(payload.gatewayNodeId == null) { "direct probe cannot name a gateway" }
                require(payload.route.size == 2) { "direct probe must contain one edge" }
            }
            PrototypeFieldTestMode.SERVER_ACK -> {
                // In server-ACK mode the gateway must be named and must equal the target, since
                // the target is non-null.
                require(payload.gatewayNodeId == payload.targetNodeId) { "server probe target must be the selected gateway" }
            }
        }
        requireHash(payload.payloadHash)
    }

    // Accepts only a UUID in its canonical lowercase form.
    private fun validateSessionId(value: String) {
        // A parse failure becomes null and fails the require below, so the caller gets
        // IllegalArgumentException. Comparing the round trip also rejects forms the parser accepts
        // but does not print back.
        val uuid = runCatching { UUID.fromString(value) }.getOrNull()
        require(uuid?.toString() == value) { "field-test session ID is invalid" }
    }

    private fun requireNodeId(value: String) {
        // The allowed characters leave out '|' and '>', the field and route separators.
        require(value.length in 2..80 && value.all(::isWireTokenChar)) { "field-test node ID is invalid" }
    }

    private fun requireHash(value: String) {
        // The format matches sha256Hex output: 32 bytes as lowercase hex.
        require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) { "field-test hash is invalid" }
    }

    private fun isWireTokenChar(character: Char): Boolean =
        character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' || character == '-' || character == '_' || character == '.'

    /**
     * A Byte formatted with %02x prints as an unsigned two-digit value, so every digest is 64
     * characters.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
