/*
 * Accepts verified mesh records, reporting a RecordStoreResult, and looks records up by id with a
 * nullable result.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.MeshRecord
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.protocol.VerifiedMeshRecord

interface MeshRecordRepository {
    suspend fun acceptRecord(record: VerifiedMeshRecord): RecordStoreResult

    suspend fun find(recordId: RecordId): MeshRecord?
}
