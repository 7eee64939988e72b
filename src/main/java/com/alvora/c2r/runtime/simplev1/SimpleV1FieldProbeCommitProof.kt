/*
 * Holds a receiver's proof that a field probe subject was durably committed. Its ID is derived
 * from the other three fields rather than chosen freely. The constructor checks every field and
 * recomputes that ID. `create` derives the ID for the caller, and `canonicalBytes` writes six
 * pipe-joined ASCII fields. `decode` parses those fields back and requires that they re-encode to
 * identical bytes.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1FieldProbeCommitProof(
    val proofId: String,
    val subjectHash: String,
    val receiverNodeId: String,
    val durableEvidenceId: String
) {
    /**
     * Always false. The canonical form likewise ends with a fixed NON_FORWARDED marker.
     */
    val isForwardable: Boolean
        get() = false

    init {
        SimpleV1Validation.requireHash(proofId, "field probe commit proof ID")
        SimpleV1Validation.requireHash(subjectHash, "committed field probe hash")
        SimpleV1Validation.requireNodeId(receiverNodeId, "field probe commit receiver node ID")
        SimpleV1Validation.requireId(durableEvidenceId, "field probe durable evidence ID")
        // Runs even when the constructor is called directly, so no instance can hold an ID that
        // does not match its subject, receiver and evidence.
        require(proofId == deterministicId(subjectHash, receiverNodeId, durableEvidenceId)) {
            "field probe commit proof ID is not deterministic"
        }
    }

    /**
     * Field order is version, ID, subject, receiver, evidence, marker. `decode` reads the same
     * positions by index.
     */
    internal fun canonicalBytes(): ByteArray =
        listOf(
            PROOF_VERSION,
            proofId,
            subjectHash,
            receiverNodeId,
            durableEvidenceId,
            NON_FORWARDED
        ).joinToString("|").toByteArray(Charsets.US_ASCII)

    companion object {
        private const val PROOF_VERSION = "C2RS1PC"
        private const val NON_FORWARDED = "NON_FORWARDED"

        fun create(
            subjectHash: String,
            receiverNodeId: String,
            durableEvidenceId: String
        ) = SimpleV1FieldProbeCommitProof(
            proofId = deterministicId(subjectHash, receiverNodeId, durableEvidenceId),
            subjectHash = subjectHash,
            receiverNodeId = receiverNodeId,
            durableEvidenceId = durableEvidenceId
        )

        // Rejects input unless it has six fields, the expected version and marker, passes the
        // constructor checks, and matches its own re-encoding.
        internal fun decode(canonical: ByteArray): SimpleV1FieldProbeCommitProof {
            val fields =
                SimpleV1CanonicalSubjects.decodeAsciiFields(
                    canonical,
                    6,
                    "field probe commit proof"
                )
            require(fields[0] == PROOF_VERSION) { "unsupported field probe commit proof" }
            require(fields[5] == NON_FORWARDED) { "field probe commit proof must be non-forwarded" }
            val proof = SimpleV1FieldProbeCommitProof(
                proofId = fields[1],
                subjectHash = fields[2],
                receiverNodeId = fields[3],
                durableEvidenceId = fields[4]
            )
            // This round-trip check rejects bytes whose fields parse and validate but differ from
            // the one canonical encoding.
            require(proof.canonicalBytes().contentEquals(canonical)) {
                "field probe commit proof is not canonical"
            }
            return proof
        }

        // The proof ID is the SHA-256 of the committed subject, receiver and durable evidence.
        private fun deterministicId(
            subjectHash: String,
            receiverNodeId: String,
            durableEvidenceId: String
        ): String = SimpleV1Hash.sha256Hex(
            "FIELD_PROBE_COMMITTED|$subjectHash|$receiverNodeId|$durableEvidenceId"
                .toByteArray(Charsets.US_ASCII)
        )
    }
}
