/*
 * Reasons delivery evidence can fail verification, carried by EvidenceVerificationResult.Rejected.
 */
package com.alvora.c2r.core.protocol

enum class EvidenceRejection {
    EVIDENCE_HASH_MISMATCH,
    ISSUER_IDENTITY_MISMATCH,
    INVALID_SIGNATURE,
    VERIFIER_FAILURE,
}
