/*
 * Classifies an incoming record against the stored record with the same id. No stored record means
 * it is new, equal hashes mean a harmless replay, and differing hashes mean conflicting content
 * that goes to quarantine.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.MeshRecord

/** Classifies duplicate record IDs by their record hashes. */
object RecordConflictPolicy {
    fun classify(
        existing: MeshRecord?,
        incoming: MeshRecord,
    ): DuplicateDisposition {
        if (existing == null) return DuplicateDisposition.NEW
        // Callers must pass records that share one id; otherwise this throws
        // IllegalArgumentException.
        require(existing.envelope.recordId == incoming.envelope.recordId) {
            "record conflict comparison requires the same record id"
        }
        return if (existing.recordHash == incoming.recordHash) {
            DuplicateDisposition.IDEMPOTENT_REPLAY
        } else {
            DuplicateDisposition.CONFLICT_QUARANTINE
        }
    }
}
