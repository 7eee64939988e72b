package com.alvora.c2r.data.local

import androidx.room.withTransaction

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase
) : SimpleV1OperationalAuthority {

    // Creating a local fact validates the request, checks the parent record's hash,
    // inserts or reuses the fact, and stores the outbound work in one transaction.
    override suspend fun createLocalFact(request: LocalFactCreateRequest): LocalFactCreateResult {
        request.requireValid()
        return database.withTransaction {
            val currentParentHash = database.operationalRecordV1Dao()
                .contentHash(request.fact.recordId)
                ?: return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.UNKNOWN_RECORD
                )
            // A fact made against an older version of its record is rejected.
            if (currentParentHash != request.fact.contentHash) {
                return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.RECORD_HASH_MISMATCH
                )
            }

            val factWriteResult = insertOrReuseFact(request.fact)
            // Returning here leaves no outbound work stored.
            if (factWriteResult is FactInsertOutcome.Conflict) {
                return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.RECEIPT_ID_CONFLICT
                )
            }

            val workInsertResult = database.outboundWorkV1Dao()
                .insert(request.outboundWork.toEntity())
            // A return of -1L is taken to mean a row with this workId already existed, so the
            // stored row, not the request, is read back and returned.
            val outboundWorkReused = workInsertResult == -1L
            // A missing row throws here, which makes withTransaction roll back the fact insert as
            // well.
            val storedWork = checkNotNull(
                database.outboundWorkV1Dao()
                    .get(request.outboundWork.workId)
            ).toDomain()
            LocalFactCreateResult.Stored(
                fact = factWriteResult.fact,
                outboundWork = storedWork,
                factReplay = factWriteResult is FactInsertOutcome.Replay,
                outboundWorkReused = outboundWorkReused
            )
        }
    }
}
