/*
 * Outcome of authorizing delivery evidence: the authorized value, or exactly one rejection reason.
 */
package com.alvora.c2r.core.mesh

sealed interface EvidenceAuthorizationResult {
    class Authorized(
        val value: AuthorizedDeliveryEvidence
    ) : EvidenceAuthorizationResult

    data class Rejected(
        val reason: EvidenceAuthorizationRejection
    ) : EvidenceAuthorizationResult

}
