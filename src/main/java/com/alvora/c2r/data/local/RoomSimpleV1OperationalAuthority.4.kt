package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1

internal class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : SimpleV1OperationalAuthority {
    // Inbound record commit path: validates a received record, checks it against
    // the stored record, applies the mission projection, and records the delivery
    // fact and any relay work inside one database transaction.
    override suspend fun commitInboundRecord(
        request: ReceiverRecordCommitRequest,
    ): ReceiverRecordCommitResult {
        val record = request.record
        val finalDestination = request.isFinalDestination()
        request.requireValid(finalDestination)
        // A record that fails canonical validation is quarantined before anything is written. The
        // stored hash, if any, is read in the same transaction so the quarantine entry pairs it
        // with the observed hash.
        if (!SimpleV1RecordCanonicalV1.validate(record)) {
            return database.withTransaction {
                val dao = database.operationalRecordV1Dao()
                val accepted = dao.contentHash(record.recordId)?.let(::ContentHash)
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = accepted,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH",
                )
                ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedRecordHash = accepted,
                    observedRecordHash = record.contentHash,
                    reasonCode = "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH",
                    diagnosticId = null,
                )
            }
        }

        // The fact and its timestamp are built before the transaction opens, so recordedAt is
        // taken before any conflict check runs.
        val proposedFact = DeliveryFact.create(
            factType = if (finalDestination) {
                DeliveryFactType.DESTINATION_STORED
            } else {
                DeliveryFactType.RELAY_STORED
            },
            recordId = record.recordId,
            recordHash = record.contentHash,
            subjectNodeId = request.receivingNodeId,
            acknowledgementRecipientNodeId = request.acknowledgementRecipient,
            missionRevisionRef = request.missionRevisionRef,
            recordedAt = clock.now(),
        )

        return database.withTransaction {
            val recordDao = database.operationalRecordV1Dao()
            val existingRecord = recordDao.get(record.recordId)
            // The same record id with a different hash is a conflict. The same id with the same
            // hash falls through and is treated as a reuse.
            if (existingRecord != null && existingRecord.contentHash != record.contentHash.value) {
                val existing = ContentHash(existingRecord.contentHash)
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = existing,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = "SIMPLE_V1_RECORD_HASH_CONFLICT",
                )
                return@withTransaction ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedRecordHash = existing,
                    observedRecordHash = record.contentHash,
                    reasonCode = "SIMPLE_V1_RECORD_HASH_CONFLICT",
                    diagnosticId = null,
                )
            }

            val recordWasCreated = existingRecord == null
            if (recordWasCreated) {
                // An ignored insert reports -1.
                val inserted = recordDao.insert(record.toEntity())
                // An ignored insert right after get returned null means the row is not visible
                // here. Throwing aborts the transaction rather than committing a fact for a record
                // that is not stored.
                check(inserted != -1L) {
                    "operational record insert collided without a visible primary-key row"
                }
            }

            // This runs after the record insert. Returning Quarantined below ends the transaction
            // normally, so that insert is committed with the quarantine entry.
            val missionOutcome = applyMissionProjection(request.missionProjection)
            if (missionOutcome is MissionApplyOutcome.Conflict) {
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = missionOutcome.acceptedHash,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = missionOutcome.reasonCode,
                )
                return@withTransaction ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedRecordHash = missionOutcome.acceptedHash,
                    observedRecordHash = record.contentHash,
                    reasonCode = missionOutcome.reasonCode,
                    diagnosticId = null,
                )
            }

            val factOutcome = insertOrReuseFact(proposedFact)
            if (factOutcome is FactInsertOutcome.Conflict) {
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = factOutcome.existing.contentHash,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = "SIMPLE_V1_RECEIPT_ID_CONFLICT",
                )
                return@withTransaction ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedRecordHash = factOutcome.existing.contentHash,
                    observedRecordHash = record.contentHash,
                    reasonCode = "SIMPLE_V1_RECEIPT_ID_CONFLICT",
                    diagnosticId = null,
                )
            }
            // This is taken from the outcome rather than proposedFact, so a replay reports
            // whatever fact insertOrReuseFact returned.
            val canonicalFact = factOutcome.fact

            var outboundWorkReused = false
            request.relayWork?.let { work ->
                val workDao = database.outboundWorkV1Dao()
                val inserted = workDao.insert(work.toEntity())
                // -1 means the work id is already present. A missing row after an ignored insert
                // throws and rolls the transaction back.
                if (inserted == -1L) {
                    outboundWorkReused = true
                    val existingWork = database.outboundWorkV1Dao().get(work.workId)
                        ?: error("outbound work insert was ignored without an existing row")
                    existingWork.toDomain()
                }
            }

            val missionProjection = when (missionOutcome) {
                is MissionApplyOutcome.Applied -> missionOutcome.projection
                MissionApplyOutcome.None -> null
                is MissionApplyOutcome.Conflict -> error("mission conflict must return before commit")
            }

            ReceiverRecordCommitResult.Committed(
                canonicalFact = canonicalFact,
                recordWasReused = !recordWasCreated,
                factWasReplayed = factOutcome is FactInsertOutcome.Replay,
                relayWorkWasReused = outboundWorkReused,
                missionProjection = missionProjection,
            )
        }
    }
}
