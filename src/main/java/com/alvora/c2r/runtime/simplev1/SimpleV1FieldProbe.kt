/*
 * Models a field probe as a data subject: a numbered test payload sent from one node to a
 * different node within a test session. create hashes the payload, derives the probe ID from the
 * session, sequence, mode/path token, node IDs and payload hash, then hashes the canonical
 * encoding of all fields to get the probe hash. The constructor repeats each derivation and
 * refuses any probe whose stored hashes or ID disagree, so create must follow the same steps as
 * the init checks. canonicalBytes and canonicalSizeBytes re-encode the probe on every call.
 */
package com.alvora.c2r.runtime.simplev1

import java.nio.charset.StandardCharsets

data class SimpleV1FieldProbe(
    val probeId: String,
    val probeHash: String,
    val testSessionId: String,
    val sequence: Int,
    val modePathToken: String,
    val originNodeId: String,
    val targetNodeId: String,
    val payload: SimpleV1Bytes,
    val payloadHash: String
) : SimpleV1DataSubject {

    init {
        SimpleV1Validation.requireHash(probeId, "field probe ID")
        SimpleV1Validation.requireHash(probeHash, "field probe hash")
        SimpleV1Validation.requireId(testSessionId, "field test session ID", 8)
        // Sequence is bounded to 1..100, so a value of 0 or 101 fails here even when every other
        // field is well formed.
        require(sequence in 1..100) { "field probe sequence must be in 1..100" }
        SimpleV1Validation.requireType(modePathToken, "field probe mode/path")
        SimpleV1Validation.requireNodeId(originNodeId, "field probe origin node ID")
        SimpleV1Validation.requireNodeId(targetNodeId, "field probe target node ID")
        require(originNodeId != targetNodeId) {
            "field probe origin and target node IDs must differ"
        }
        require(payload.size <= SimpleV1ProtocolLimits.MAX_FIELD_PROBE_PAYLOAD_BYTES) { "field probe payload is too large" }
        SimpleV1Validation.requireHash(payloadHash, "field probe payload hash")
        // Recomputes the SHA-256 hex of the payload and compares it with payloadHash, so a hash
        // computed over any other bytes is rejected.
        require(SimpleV1Hash.sha256Hex(payload.copyBytes()) == payloadHash) {
            "field probe payload hash does not match payload bytes"
        }
        require(
            probeId == deterministicProbeId(
                testSessionId = testSessionId,
                sequence = sequence,
                modePathToken = modePathToken,
                originNodeId = originNodeId,
                targetNodeId = targetNodeId,
                payloadHash = payloadHash
            )
        ) {
            "field probe ID is not deterministic"
        }
        // All properties are set before init runs, so the full canonical encoding can be built
        // here; its size limit is checked before its hash is compared.
        val canonical = SimpleV1CanonicalSubjects.encodeFieldProbe(this)
        require(canonical.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "field probe canonical body is too large"
        }
        require(SimpleV1Hash.sha256Hex(canonical) == probeHash) {
            "field probe hash does not match canonical bytes"
        }
    }

    override val subjectType: SimpleV1SubjectType
        get() = SimpleV1SubjectType.FIELD_PROBE

    override val subjectId: String
        get() = probeId

    override val subjectHash: String
        get() = probeHash

    /**
     * Re-encodes the whole probe on each access just to measure it.
     */
    override val canonicalSizeBytes: Int
        get() = canonicalBytes().size

    override fun canonicalBytes(): ByteArray =
        SimpleV1CanonicalSubjects.encodeFieldProbe(this)

    companion object {
        fun create(
            testSessionId: String,
            sequence: Int,
            modePathToken: String,
            originNodeId: String,
            targetNodeId: String,
            payload: SimpleV1Bytes
        ): SimpleV1FieldProbe {
            val payloadHash = SimpleV1Hash.sha256Hex(payload.copyBytes())
            val probeId = deterministicProbeId(
                testSessionId = testSessionId,
                sequence = sequence,
                modePathToken = modePathToken,
                originNodeId = originNodeId,
                targetNodeId = targetNodeId,
                payloadHash = payloadHash
            )
            // The probe object does not exist yet, so the hash is taken over a fields holder; init
            // succeeds only if encodeFieldProbeFields yields the same bytes as encodeFieldProbe
            // does for the finished probe.
            val probeHash = SimpleV1Hash.sha256Hex(
                SimpleV1CanonicalSubjects.encodeFieldProbeFields(
                    SimpleV1FieldProbeFields(
                        probeId = probeId,
                        testSessionId = testSessionId,
                        sequence = sequence,
                        modePathToken = modePathToken,
                        originNodeId = originNodeId,
                        targetNodeId = targetNodeId,
                        payload = payload,
                        payloadHash = payloadHash
                    )
                )
            )
            return SimpleV1FieldProbe(
                probeId = probeId,
                probeHash = probeHash,
                testSessionId = testSessionId,
                sequence = sequence,
                modePathToken = modePathToken,
                originNodeId = originNodeId,
                targetNodeId = targetNodeId,
                payload = payload,
                payloadHash = payloadHash
            )
        }

        // Joins a fixed FIELD_PROBE tag and the inputs with pipes and hashes the ASCII bytes; for
        // example, sequence 42 enters as the text 42, between the test session ID and the
        // mode/path token.
        internal fun deterministicProbeId(
            testSessionId: String,
            sequence: Int,
            modePathToken: String,
            originNodeId: String,
            targetNodeId: String,
            payloadHash: String
        ): String =
            SimpleV1Hash.sha256Hex(
                listOf(
                    "FIELD_PROBE",
                    testSessionId,
                    sequence.toString(),
                    modePathToken,
                    originNodeId,
                    targetNodeId,
                    payloadHash
                ).joinToString(separator = "|").toByteArray(StandardCharsets.US_ASCII)
            )
    }
}
