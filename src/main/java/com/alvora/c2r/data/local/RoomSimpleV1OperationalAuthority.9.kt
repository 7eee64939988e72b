package com.alvora.c2r.data.local

import androidx.room.withTransaction

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {

    /**
     * Imports a batch in one transaction: checks the migration state, preflights
     * the batch and writes records, delivery facts, outbound work and mission revisions.
     */
    override suspend fun importBatch(batch: SimpleV1ImportBatch): SimpleV1ImportResult =
        database.withTransaction {
            // Imports run only while a migration is in progress: a missing state row or a
            // completed migration rejects the batch before anything is read or written.
            val migration = database.operationalMigrationStateDao().get()?.toDomain()
                ?: return@withTransaction SimpleV1ImportResult.Rejected(reasonCode = "MIGRATION_NOT_ACTIVE")
            if (migration.isComplete) {
                return@withTransaction SimpleV1ImportResult.Rejected(reasonCode = "MIGRATION_ALREADY_COMPLETE")
            }

            // Preflight runs before any insert, so a rejected batch writes no records, facts, work
            // or missions. The return below exits the block normally, so any quarantine row
            // written here is committed.
            preflightImport(batch)?.let { rejection ->
                if (
                    rejection.recordId != null &&
                    rejection.observedHash != null &&
                    rejection.sourceNodeId != null
                ) {
                    // Quarantine needs a record id, an observed hash and a source node; rejections
                    // missing any of them are returned without a quarantine entry.
                    quarantineRecordConflict(
                        recordId = rejection.recordId,
                        acceptedHash = rejection.acceptedHash,
                        observedHash = rejection.observedHash,
                        sourceNodeId = rejection.sourceNodeId,
                        reasonCode = rejection.reasonCode,
                    )
                }
                return@withTransaction SimpleV1ImportResult.Rejected(rejection.recordId, rejection.reasonCode)
            }

            var insertedRecords = 0
            var replayedRecords = 0
            var insertedFacts = 0
            var replayedFacts = 0
            var insertedWork = 0
            var replayedWork = 0
            var insertedMissions = 0
            var replayedMissions = 0

            batch.records.forEach { record ->
                if (database.operationalRecordV1Dao().insert(record.toEntity()) == -1L) {
                    replayedRecords += 1
                } else {
                    insertedRecords += 1
                }
            }

            batch.deliveryFacts.forEach { fact ->
                when (insertOrReuseFact(fact)) {
                    is FactInsertOutcome.Inserted -> insertedFacts += 1
                    is FactInsertOutcome.Replay -> replayedFacts += 1
                    is FactInsertOutcome.Conflict -> error("preflight must reject conflicting delivery facts")
                }
            }

            batch.outboundWork.forEach { work ->
                if (database.outboundWorkV1Dao().insert(work.toEntity()) == -1L) {
                    replayedWork += 1
                } else {
                    insertedWork += 1
                }
            }

            batch.missionRevisions.forEach { mission ->
                val alreadyExisted =
                    database.missionRevisionV1Dao().get(mission.missionId, mission.revision) != null
                when (applyMissionProjection(mission)) {
                    is MissionApplyOutcome.Applied -> {
                        if (alreadyExisted) {
                            replayedMissions += 1
                        } else {
                            insertedMissions += 1
                        }
                    }
                    is MissionApplyOutcome.Conflict -> error("preflight must reject conflicting mission revisions")
                    MissionApplyOutcome.None -> error("non-null imported mission must produce a projection")
                }
            }

            SimpleV1ImportResult.Imported(
                SimpleV1ImportCounts(
                    insertedRecords = insertedRecords,
                    replayedRecords = replayedRecords,
                    insertedFacts = insertedFacts,
                    replayedFacts = replayedFacts,
                    insertedWork = insertedWork,
                    replayedWork = replayedWork,
                    insertedMissions = insertedMissions,
                    replayedMissions = replayedMissions,
                ),
            )
        }

}
