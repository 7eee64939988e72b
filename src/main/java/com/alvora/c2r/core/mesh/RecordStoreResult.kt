/*
 * The outcome of storing a record: inserted, an identical duplicate, a hash conflict that keeps
 * both versions, or an admission rejection with its reason.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.MeshRecord

sealed interface RecordStoreResult {
    data class Inserted(val record: MeshRecord) : RecordStoreResult
    data class Duplicate(val existing: MeshRecord) : RecordStoreResult
    data class ConflictQuarantined(
        val existing: MeshRecord,
        val incoming: MeshRecord,
    ) : RecordStoreResult
    data class Rejected(val record: MeshRecord, val reason: RecordAdmissionRejection) : RecordStoreResult
}
