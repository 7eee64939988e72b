/*
 * Decides how incoming evidence relates to any stored evidence with the same id.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.SignedDeliveryEvidence

object EvidenceConflictPolicy {
    fun classify(
        existing: SignedDeliveryEvidence?,
        incoming: SignedDeliveryEvidence
    ): DuplicateDisposition {
        if (existing == null) return DuplicateDisposition.NEW
        // Different ids throw IllegalArgumentException, treating the call as a caller error rather
        // than a conflict.
        require(existing.event.evidenceId == incoming.event.evidenceId) {
            "evidence conflict comparison requires the same evidence id"
        }
        val existingHash = existing.event.evidenceHash
        val incomingHash = incoming.event.evidenceHash
        // Equal hashes are a replay; any hash difference under one id is quarantined.
        return if (existingHash == incomingHash) {
            DuplicateDisposition.IDEMPOTENT_REPLAY
        } else {
            DuplicateDisposition.CONFLICT_QUARANTINE
        }
    }
}
