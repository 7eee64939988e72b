package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.OutboundSubjectType
import com.alvora.c2r.core.model.OutboundWorkState

internal class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {

    // Runs the bounded retention sweep in one transaction, purging expired and terminal work and stale records, and returns the counts of what was removed.
    override suspend fun runBoundedRetention(
        now: Long,
        terminalWorkBefore: Long,
        expiredRecordBefore: Long,
        quarantineBefore: Long,
        batchSize: Int,
    ): SimpleV1RetentionResult {
        // Each query below is capped at batchSize on its own, so one sweep can remove up to
        // several times batchSize rows in total.
        require(batchSize in 1..256) { "retention batch size must be in 1..256" }
        // A cutoff equal to now is accepted; only a future cutoff is rejected.
        require(terminalWorkBefore <= now) {
            "terminal work cutoff cannot be in the future"
        }
        require(expiredRecordBefore <= now) {
            "expired record cutoff cannot be in the future"
        }
        require(quarantineBefore <= now) {
            "quarantine cutoff cannot be in the future"
        }
        // All steps commit or roll back together, so a failure in any query leaves every table as
        // it was and returns no counts.
        return database.withTransaction {
            val work = database.outboundWorkV1Dao()
            val records = database.operationalRecordV1Dao()
            val facts = database.deliveryFactV1Dao()
            val revisions = database.missionRevisionV1Dao()
            val quarantines = database.retentionDao()
            val recordSubject = OutboundSubjectType.RECORD.wireValue
            val factSubject = OutboundSubjectType.FACT.wireValue

            val expiredPending = work.expireDuePending(
                expectedState = OutboundWorkState.PENDING.wireValue,
                expiredState = OutboundWorkState.EXPIRED.wireValue,
                nowWallMillis = now,
                reasonCode = "TTL_EXPIRED",
                limit = batchSize,
            )
            val deletedTerminalWork = work.deleteOldTerminal(
                terminalStateCodes = TERMINAL_WORK_STATE_CODES,
                beforeWallMillis = terminalWorkBefore,
                limit = batchSize,
            )
            val expiredRecordIds = records.expiredRetentionCandidates(
                beforeWallMillis = expiredRecordBefore,
                nonTerminalWorkState = OutboundWorkState.PENDING.wireValue,
                recordSubject = recordSubject,
                factSubject = factSubject,
                limit = batchSize,
            )
            val deletedRecords: Int
            val deletedFacts: Int
            val deletedRevisions: Int
            // With no candidates, the dependent deletes are skipped and all three counts stay
            // zero.
            if (expiredRecordIds.isEmpty()) {
                deletedRecords = 0
                deletedFacts = 0
                deletedRevisions = 0
            } else {
                // Work for the chosen records is removed before the records themselves, so no
                // outbound work row is left naming a deleted record or fact.
                work.deleteForRecords(
                    recordIds = expiredRecordIds,
                    recordSubject = recordSubject,
                    factSubject = factSubject,
                )
                deletedRevisions = revisions.deleteTerminalForRecords(expiredRecordIds)
                deletedFacts = facts.deleteForRecords(expiredRecordIds)
                deletedRecords = records.deleteByIds(expiredRecordIds)
            }
            val deletedPeers = quarantines.deleteExpiredPeerObservations(now, batchSize)
            val deletedLinks = quarantines.deleteExpiredLinkObservations(now, batchSize)
            val deletedEdges = quarantines.deleteExpiredTopologyEdges(now, batchSize)
            val deletedRoutes = quarantines.deleteExpiredRoutes(now, batchSize)
            val deletedHandled = quarantines.deleteExpiredHandledIds(now, batchSize)
            // The ephemeral count is the sum of the five observation, edge, route and handled-id
            // deletes above.
            SimpleV1RetentionResult(
                expiredPendingWork = expiredPending,
                deletedTerminalWork = deletedTerminalWork,
                deletedRecords = deletedRecords,
                deletedTerminalFacts = deletedFacts,
                deletedTerminalMissionRevisions = deletedRevisions,
                deletedEphemeralRows = deletedPeers + deletedLinks + deletedEdges +
                    deletedRoutes + deletedHandled,
                deletedQuarantineRows = quarantines.deleteOldQuarantineMetadata(
                    quarantineBefore,
                    batchSize,
                ),
            )
        }
    }
}
