/*
 * Outcome of verifying delivery evidence: either the verified evidence or one rejection reason.
 */
package com.alvora.c2r.core.protocol

sealed interface EvidenceVerificationResult {
    class Verified(val value: VerifiedDeliveryEvidence) : EvidenceVerificationResult

    data class Rejected(val reason: EvidenceRejection) : EvidenceVerificationResult
}
