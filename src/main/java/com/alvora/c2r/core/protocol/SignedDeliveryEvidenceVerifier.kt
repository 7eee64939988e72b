/*
 * Checks signed delivery evidence in order: the SHA-256 of the event's canonical encoding must
 * equal its stated evidence hash, the issuer key must belong to the observing node, and the issuer
 * signature must verify over those same canonical bytes. The first failure picks the rejection
 * reason, and runtime exceptions from the identity checks become VERIFIER_FAILURE.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.SignedDeliveryEvidence

/** Verifies signed local delivery evidence against the bundled C2R v1 node-identity profile. */
public class SignedDeliveryEvidenceVerifier private constructor() {
    public fun verify(evidence: SignedDeliveryEvidence): EvidenceVerificationResult {
        val event = evidence.event
        // Encoded once and reused for both the hash comparison and the signature check.
        val canonicalBytes = DeliveryEvidenceCanonicalV1.encode(event)
        if (RecordDigests.sha256(canonicalBytes) != event.evidenceHash) {
            return EvidenceVerificationResult.Rejected(EvidenceRejection.EVIDENCE_HASH_MISMATCH)
        }

        return try {
            when {
                !NodeIdentityV1.evidencePublicKeyBelongsTo(
                    event.observedBy,
                    evidence.issuerPublicKey,
                ) ->
                    EvidenceVerificationResult.Rejected(EvidenceRejection.ISSUER_IDENTITY_MISMATCH)
                !NodeIdentityV1.verify(
                    evidence.issuerPublicKey,
                    canonicalBytes,
                    evidence.issuerSignature,
                ) ->
                    EvidenceVerificationResult.Rejected(EvidenceRejection.INVALID_SIGNATURE)
                else ->
                    EvidenceVerificationResult.Verified(C2rV1VerifiedDeliveryEvidence(evidence))
            }
        } catch (e: RuntimeException) {
            EvidenceVerificationResult.Rejected(EvidenceRejection.VERIFIER_FAILURE)
        }
    }

    /**
     * Private, so only a verify call that passes every check can create this
     * VerifiedDeliveryEvidence.
     */
    private class C2rV1VerifiedDeliveryEvidence(
        override val evidence: SignedDeliveryEvidence,
    ) : VerifiedDeliveryEvidence

    public companion object {
        public fun c2rV1(): SignedDeliveryEvidenceVerifier = SignedDeliveryEvidenceVerifier()
    }
}
