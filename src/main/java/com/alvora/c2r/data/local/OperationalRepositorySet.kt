/*
 * Bundles four repository objects with the OperationalDatabase passed alongside them; closing the
 * set closes only that database.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.mesh.DeliveryEvidenceRepository
import com.alvora.c2r.core.mesh.MeshRecordRepository
import com.alvora.c2r.core.mesh.SyncStateRepository

class OperationalRepositorySet internal constructor(
    val meshRecords: MeshRecordRepository,
    val deliveryEvidence: DeliveryEvidenceRepository,
    val syncState: SyncStateRepository,
    val simpleV1: SimpleV1OperationalAuthority,
    private val database: OperationalDatabase,
) : AutoCloseable {
    /**
     * The repository objects themselves are not closed here.
     */
    override fun close() {
        database.close()
    }
}
