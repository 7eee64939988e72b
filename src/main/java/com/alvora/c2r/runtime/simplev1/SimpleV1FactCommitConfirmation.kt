/*
 * Represents a receiver's confirmation that a fact with a given ID and hash was committed,
 * identified by a SHA-256 hex ID derived from the fact ID, fact hash and receiver node ID. create
 * derives that ID and builds the instance, and init rejects malformed hashes, malformed node IDs
 * or an ID that does not match the derivation. canonicalBytes writes six pipe-joined fields, and
 * decode parses them back and accepts the input only when re-encoding reproduces it byte for byte.
 */
package com.alvora.c2r.runtime.simplev1

import java.nio.charset.StandardCharsets

data class SimpleV1FactCommitConfirmation(
    val confirmationId: String,
    val factId: String,
    val factHash: String,
    val receiverNodeId: String
) {
    init {
        SimpleV1Validation.requireHash(confirmationId, "fact commit confirmation ID")
        SimpleV1Validation.requireHash(factId, "confirmed fact ID")
        SimpleV1Validation.requireHash(factHash, "confirmed fact hash")
        SimpleV1Validation.requireNodeId(receiverNodeId, "fact commit receiver node ID")
        // Recomputing the ID here means a decoded or hand-built confirmation cannot carry an ID
        // derived from a different fact, hash or receiver.
        require(confirmationId == deterministicId(factId, factHash, receiverNodeId)) {
            "fact commit confirmation ID is not deterministic"
        }
    }

    val isForwardable: Boolean
        get() {
            // Commit confirmations are never forwarded.
            return false
        }

    /**
     * The field order is version tag, confirmation ID, fact ID, fact hash, receiver node ID, then
     * the non-forwarded marker; decode reads positions 0 through 5 in this same order.
     */
    internal fun canonicalBytes(): ByteArray =
        listOf(
            CONFIRMATION_VERSION,
            confirmationId,
            factId,
            factHash,
            receiverNodeId,
            NON_FORWARDED
        ).joinToString(separator = "|").toByteArray(StandardCharsets.UTF_8)

    companion object {
        private const val CONFIRMATION_VERSION = "C2RS1C"
        private const val NON_FORWARDED = "NON_FORWARDED"

        fun create(
            factId: String,
            factHash: String,
            receiverNodeId: String
        ): SimpleV1FactCommitConfirmation =
            SimpleV1FactCommitConfirmation(
                confirmationId = deterministicId(factId, factHash, receiverNodeId),
                factId = factId,
                factHash = factHash,
                receiverNodeId = receiverNodeId
            )

        internal fun decode(canonical: ByteArray): SimpleV1FactCommitConfirmation {
            val fields = SimpleV1CanonicalSubjects.decodeAsciiFields(
                canonical,
                6,
                "fact commit confirmation"
            )
            require(fields[0] == CONFIRMATION_VERSION) {
                "unsupported fact commit confirmation"
            }
            require(fields[5] == NON_FORWARDED) {
                "fact commit confirmation must be non-forwarded"
            }
            // Constructing the object first runs the init checks; the round-trip comparison then
            // rejects any input that parses but differs from the encoding this class produces.
            return SimpleV1FactCommitConfirmation(
                confirmationId = fields[1],
                factId = fields[2],
                factHash = fields[3],
                receiverNodeId = fields[4]
            ).also { decoded ->
                require(decoded.canonicalBytes().contentEquals(canonical)) {
                    "fact commit confirmation is not canonical"
                }
            }
        }

        // The FACT_COMMITTED prefix makes this hash input differ from the canonical encoding,
        // which starts with the version tag instead.
        private fun deterministicId(
            factId: String,
            factHash: String,
            receiverNodeId: String
        ): String =
            SimpleV1Hash.sha256Hex(
                "FACT_COMMITTED|$factId|$factHash|$receiverNodeId"
                    .toByteArray(StandardCharsets.UTF_8)
            )
    }
}
