/*
 * Checks an untrusted mesh record in a fixed order: supported protocol major, payload hash, record
 * hash over the canonical signature input, origin key bound to the origin node id, then the origin
 * signature. The first failed check decides the rejection reason, and runtime exceptions from the
 * identity checks become VERIFIER_FAILURE. Only a full pass yields Verified, wrapping a private
 * VerifiedMeshRecord implementation.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.MeshRecord

/** Verifies untrusted mesh records against the bundled C2R v1 protocol set. */
public class RecordVerifier private constructor() {
    public fun verify(record: MeshRecord): RecordVerificationResult {
        val envelope = record.envelope
        // The envelope carries only a major version, so the minor version is pinned to 0.
        // A major outside ProtocolVersion's range cannot be supported, so it is rejected, not thrown.
        val protocol = runCatching { ProtocolVersion(envelope.protocolMajor, 0) }.getOrNull()
        if (protocol == null || C2rProtocol.supported.none { v -> protocol in v }) {
            return RecordVerificationResult.Rejected(RecordRejection.UNSUPPORTED_PROTOCOL)
        }

        // The payload is checked before the envelope is encoded, so a tampered payload reports
        // PAYLOAD_HASH_MISMATCH even if the envelope is also altered.
        val payloadHash = RecordDigests.payloadHash(record.payload.copyBytes())
        if (payloadHash != envelope.payloadHash) {
            return RecordVerificationResult.Rejected(RecordRejection.PAYLOAD_HASH_MISMATCH)
        }

        // These same bytes feed both the record hash and the signature check, so the signature
        // covers exactly what the record hash summarizes.
        val canonicalSignatureInput = SignatureInputV1.encode(envelope)
        val recordHash = RecordDigests.recordHash(canonicalSignatureInput)
        if (recordHash != record.recordHash) {
            return RecordVerificationResult.Rejected(RecordRejection.RECORD_HASH_MISMATCH)
        }

        return try {
            when {
                !NodeIdentityV1.originPublicKeyBelongsTo(
                    envelope.originNodeId,
                    record.originPublicKey,
                ) ->
                    RecordVerificationResult.Rejected(RecordRejection.ORIGIN_IDENTITY_MISMATCH)
                !NodeIdentityV1.verify(
                    record.originPublicKey,
                    canonicalSignatureInput,
                    record.originSignature,
                ) ->
                    RecordVerificationResult.Rejected(RecordRejection.INVALID_SIGNATURE)
                else ->
                    RecordVerificationResult.Verified(C2rV1VerifiedMeshRecord(record))
            }
        } catch (e: RuntimeException) {
            RecordVerificationResult.Rejected(RecordRejection.VERIFIER_FAILURE)
        }
    }

    /**
     * Private, so only a verify call that passes every check can create one.
     */
    private class C2rV1VerifiedMeshRecord(
        override val record: MeshRecord,
    ) : VerifiedMeshRecord

    public companion object {
        /**
         * Each call returns a new verifier, which holds no state.
         */
        public fun c2rV1(): RecordVerifier = RecordVerifier()
    }
}
