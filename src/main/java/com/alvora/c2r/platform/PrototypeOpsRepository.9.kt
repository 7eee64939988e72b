package com.alvora.c2r.platform

import androidx.room.withTransaction

class PrototypeOpsRepository internal constructor(
    private val database: PrototypeOpsDatabase,
    private val dao: PrototypeOpsDao,
    private val nodeIdProvider: () -> String,
    private val payloadKeysProvider: () -> PrototypePayloadKeyProvider,
    private val clock: () -> Long,
) : AutoCloseable {
    suspend fun clearFieldTestData(): Int {
        val currentFieldTest = PrototypeMeshState.snapshot.value.fieldTest
        // Throws IllegalArgumentException while a field test is active; nothing is cleared then.
        require(!currentFieldTest.active) { "stop the active field test before clearing data" }
        val cleared = dao.clearFieldTestEvents()
        PrototypeMeshState.updateFieldTestProgress(PrototypeFieldTestProgressSnapshot())
        PrototypeMeshState.updateFieldDataStatus(PrototypeFieldDataSnapshot())
        publishUiState()
        return cleared
    }

    suspend fun prepareGatewayBatch(limit: Int = 64): PrototypeGatewayBatchResult {
        val candidates = dao.gatewayCandidates(limit)
        // With no candidates, no batch row is written.
        if (candidates.isEmpty()) {
            recordFieldCheckpoint("gateway batch requested; no SOS/resource records pending")
            return PrototypeGatewayBatchResult.Empty
        }
        // One timestamp is shared by the payload, the batch row and the record marks, so all three
        // match.
        val createdAt = clock()
        val batchId = newId("gateway")
        val payloadJson = PrototypeGatewayPayloadBuilder.buildPayloadJson(
            batchId = batchId,
            createdAtEpochMillis = createdAt,
            candidates = candidates,
        )
        // The hash covers the exact JSON string that is stored.
        val payloadHash = PrototypeGatewayPayloadBuilder.sha256Hex(payloadJson)
        // The batch row and the ready-marking commit together, so a failure leaves neither the
        // batch nor any marked records.
        database.withTransaction {
            dao.insertGatewayBatch(
                PrototypeGatewayBatchEntity(
                    batchId = batchId,
                    createdAtEpochMillis = createdAt,
                    recordCount = candidates.size,
                    status = "READY_LOCAL_ONLY",
                    payloadSha256 = payloadHash,
                    payloadJson = payloadJson,
                ),
            )
            dao.markRecordsGatewayReady(candidates.map { it.recordId }, createdAt)
        }
        publishUiState()
        return PrototypeGatewayBatchResult.Ready(batchId, candidates.size, payloadHash)
    }

    override fun close() {
        database.close()
    }
}
