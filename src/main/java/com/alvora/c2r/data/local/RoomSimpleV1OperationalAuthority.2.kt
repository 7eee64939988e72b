package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {
    override suspend fun createLocalRecord(request: LocalRecordCreateRequest): LocalRecordCreateResult {
        requireValid(request)
        // A record whose canonical form does not match its hash is quarantined against the stored hash.
        if (!SimpleV1RecordCanonicalV1.validate(request.record)) {
            // Hash-mismatch quarantine runs in its own transaction; acceptedHash is null when no
            // record with this id is stored yet.
            return database.withTransaction {
                val observed = request.record.contentHash
                val accepted = database.operationalRecordV1Dao().contentHash(request.record.recordId)?.let(::ContentHash)
                quarantineRecordConflict(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = observed,
                    sourceNodeId = request.localNodeId,
                    reasonCode = "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH",
                )
                LocalRecordCreateResult.Quarantined(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = observed,
                    reasonCode = "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH",
                    missionProjection = null,
                )
            }
        }
        return database.withTransaction {
            val recordDao = database.operationalRecordV1Dao()
            val existing = recordDao.get(request.record.recordId)
            // Same id with a different stored hash is a conflict; same id and same hash is treated
            // as an idempotent replay.
            if (existing != null && existing.contentHash != request.record.contentHash.value) {
                val accepted = ContentHash(existing.contentHash)
                quarantineRecordConflict(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = request.record.contentHash,
                    sourceNodeId = request.localNodeId,
                    reasonCode = "SIMPLE_V1_RECORD_HASH_CONFLICT",
                )
                return@withTransaction LocalRecordCreateResult.Quarantined(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = request.record.contentHash,
                    reasonCode = "SIMPLE_V1_RECORD_HASH_CONFLICT",
                    missionProjection = null,
                )
            }
            val recordIdempotent = existing != null
            if (existing == null) {
                val insertedId = recordDao.insert(request.record.toEntity())
                // Insert reports -1 when no row was written, yet the lookup above found none in
                // this transaction; throwing rolls the whole transaction back.
                check(insertedId != -1L) {
                    "local record insert collided without a visible primary-key row"
                }
            }
            val projectionOutcome = applyMissionProjection(request.missionProjection)
            // Returning normally commits the transaction, so a record inserted above stays stored
            // alongside this quarantine entry.
            if (projectionOutcome is MissionApplyOutcome.Conflict) {
                quarantineRecordConflict(
                    recordId = request.record.recordId,
                    acceptedHash = projectionOutcome.acceptedHash,
                    observedHash = request.record.contentHash,
                    sourceNodeId = request.localNodeId,
                    reasonCode = projectionOutcome.reasonCode,
                )
                return@withTransaction LocalRecordCreateResult.Quarantined(
                    recordId = request.record.recordId,
                    acceptedHash = projectionOutcome.acceptedHash,
                    observedHash = request.record.contentHash,
                    reasonCode = projectionOutcome.reasonCode,
                    missionProjection = null,
                )
            }
            val work = request.outboundWork
            var outboundIdempotent = false
            val storedWork = if (work == null) {
                null
            } else {
                val outboundDao = database.outboundWorkV1Dao()
                val insertedId = outboundDao.insert(work.toEntity())
                // -1 means the work row already existed, so this call is an idempotent repeat.
                outboundIdempotent = insertedId == -1L
                // The stored row is returned rather than the request's copy, so a repeat reports
                // what was first persisted; a missing row throws and rolls back.
                checkNotNull(outboundDao.get(work.workId)?.toDomain())
            }
            // Only an Applied outcome carries a projection; any other non-conflict outcome yields
            // null.
            val appliedProjection = (projectionOutcome as? MissionApplyOutcome.Applied)?.projection
            LocalRecordCreateResult.Stored(
                record = request.record,
                outboundWork = storedWork,
                recordIdempotent = recordIdempotent,
                outboundWorkIdempotent = outboundIdempotent,
                missionProjection = appliedProjection,
            )
        }
    }
}
