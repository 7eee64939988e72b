/*
 * Stores authorized evidence through append and returns signed evidence through paged reads.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.SignedDeliveryEvidence

interface DeliveryEvidenceRepository {
    suspend fun append(evidence: AuthorizedDeliveryEvidence): EvidenceAppendResult
    suspend fun eventsFor(request: EvidencePageRequest): List<SignedDeliveryEvidence>
}
