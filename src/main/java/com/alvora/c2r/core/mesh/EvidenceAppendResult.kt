/*
 * Reports an evidence append outcome: newly inserted, a duplicate of stored evidence, or a
 * quarantined conflict carrying both the stored and incoming evidence.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.SignedDeliveryEvidence

sealed interface EvidenceAppendResult {
    data class Inserted(val evidence: SignedDeliveryEvidence) : EvidenceAppendResult
    data class Duplicate(val existing: SignedDeliveryEvidence) : EvidenceAppendResult
    data class ConflictQuarantined(
        val existing: SignedDeliveryEvidence,
        val incoming: SignedDeliveryEvidence
    ) : EvidenceAppendResult
}
