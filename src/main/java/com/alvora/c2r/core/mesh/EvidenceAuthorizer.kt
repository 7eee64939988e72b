/*
 * Passes verified delivery evidence and its record context unchanged to
 * AuthorizedDeliveryEvidence.authorize.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.protocol.VerifiedDeliveryEvidence

object EvidenceAuthorizer {
    fun authorize(
        verified: VerifiedDeliveryEvidence,
        context: EvidenceAuthorityContext
    ): EvidenceAuthorizationResult =
        AuthorizedDeliveryEvidence.authorize(verified, context)

}
