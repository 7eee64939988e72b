/*
 * Checks signature-verified delivery evidence against an EvidenceAuthorityContext and either wraps
 * it as authorized or explains why not. authorize runs three checks in order (record binding, then
 * time window, then who observed the event) and returns Rejected with the first failing reason.
 * Because the constructor is private, an AuthorizedDeliveryEvidence can only be obtained from the
 * Authorized result of authorize, and it wraps the verified input unchanged.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.SignedDeliveryEvidence
import com.alvora.c2r.core.protocol.VerifiedDeliveryEvidence

class AuthorizedDeliveryEvidence private constructor(val verified: VerifiedDeliveryEvidence) {
    val evidence: SignedDeliveryEvidence
        get() = verified.evidence

    companion object {
        fun authorize(
            verified: VerifiedDeliveryEvidence,
            context: EvidenceAuthorityContext,
        ): EvidenceAuthorizationResult {
            val event = verified.evidence.event
            if (event.recordId != context.recordId || event.recordHash != context.recordHash) {
                return EvidenceAuthorizationResult.Rejected(EvidenceAuthorizationRejection.RECORD_BINDING_REQUIRED)
            }
            // EXPIRED must be stamped exactly at expiresAt, while every other type must fall in
            // the half-open window createdAt <= observedAt < expiresAt; with createdAt 1000 and
            // expiresAt 5000, an observation at 5000 passes only as EXPIRED.
            val timeValid = when (event.type) {
                DeliveryEvidenceType.EXPIRED -> event.observedAt == context.expiresAt
                else -> event.observedAt >= context.createdAt && event.observedAt < context.expiresAt
            }
            if (!timeValid) {
                return EvidenceAuthorizationResult.Rejected(EvidenceAuthorizationRejection.TIME_WINDOW_REQUIRED)
            }
            val rejection = when (event.type) {
                DeliveryEvidenceType.LOCAL_QUEUED,
                DeliveryEvidenceType.ORIGIN_ACK_RECEIVED,
                DeliveryEvidenceType.EXPIRED,
                -> if (event.observedBy != context.originNodeId) {
                    EvidenceAuthorizationRejection.ORIGIN_REQUIRED
                } else {
                    null
                }

                // A context with a null destinationNodeId rejects destination-side types outright,
                // whoever observed them.
                DeliveryEvidenceType.DESTINATION_RECEIVED,
                DeliveryEvidenceType.SEEN,
                -> if (context.destinationNodeId == null || event.observedBy != context.destinationNodeId) {
                    EvidenceAuthorizationRejection.DESTINATION_REQUIRED
                } else {
                    null
                }

                // Relay, gateway and server-side types are rejected here whatever their content,
                // each with its own reason, so none of them can be authorized through this method.
                DeliveryEvidenceType.NEXT_HOP_CUSTODY,
                DeliveryEvidenceType.FORWARDED,
                DeliveryEvidenceType.RETURN_ACK_IN_TRANSIT,
                -> EvidenceAuthorizationRejection.TRANSFER_SESSION_REQUIRED

                DeliveryEvidenceType.GATEWAY_CUSTODY ->
                    EvidenceAuthorizationRejection.GATEWAY_AUTHORITY_REQUIRED

                DeliveryEvidenceType.SERVER_ACCEPTED,
                DeliveryEvidenceType.EXTERNAL_ACKNOWLEDGED,
                -> EvidenceAuthorizationRejection.EXTERNAL_AUTHORITY_REQUIRED
            }
            return if (rejection == null) {
                EvidenceAuthorizationResult.Authorized(AuthorizedDeliveryEvidence(verified))
            } else {
                EvidenceAuthorizationResult.Rejected(rejection)
            }
        }
    }
}
