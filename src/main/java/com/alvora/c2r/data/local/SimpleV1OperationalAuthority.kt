package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalMigrationState
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState

/** Durable operational authority for records, delivery facts, outbound work and missions. */
interface SimpleV1OperationalAuthority {
    /**
     * Callers can check this before issuing operational reads or writes.
     */
    suspend fun isOperationalRuntimeReady(): Boolean

    /**
     * There are two entry points: a bare fact, or a receiver request that carries the same fact
     * commit.
     */
    suspend fun commitInboundFact(fact: DeliveryFact): InboundFactCommitResult
    suspend fun commitInboundFact(
        request: ReceiverFactCommitRequest,
    ): InboundFactCommitResult

    suspend fun commitInboundRecord(
        request: ReceiverRecordCommitRequest,
    ): ReceiverRecordCommitResult

    suspend fun createLocalFact(request: LocalFactCreateRequest): LocalFactCreateResult

    suspend fun createLocalRecord(request: LocalRecordCreateRequest): LocalRecordCreateResult

    suspend fun record(recordId: RecordId): SimpleV1Record
    suspend fun deliveryState(recordId: RecordId): UserVisibleDeliveryState
    suspend fun recentRecords(limit: Int): List<SimpleV1Record>
    suspend fun factsForRecord(
        recordId: RecordId,
        limit: Int,
    ): List<DeliveryFact>
    suspend fun deliveryFact(receiptId: ReceiptId): DeliveryFact

    suspend fun readyOutboundWork(
        now: EpochMillis,
        limit: Int,
    ): List<OutboundWork>

    /**
     * This returns null for an unknown id. record and deliveryFact instead declare non-null
     * results.
     */
    suspend fun outboundWork(workId: OutboundWorkId): OutboundWork?

    suspend fun recordOutboundAttempt(workId: OutboundWorkId): OutboundWork

    /**
     * expectedAttemptCount ties the retry to the attempt count the caller saw before scheduling.
     */
    suspend fun scheduleOutboundRetry(
        workId: OutboundWorkId,
        expectedAttemptCount: Int,
        nextEligibleAt: EpochMillis,
        failureCode: String,
    ): OutboundWork

    suspend fun acknowledgeRecordWork(
        workId: OutboundWorkId,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult

    suspend fun acknowledgeFactWork(
        workId: OutboundWorkId,
        confirmation: DeliveryFactCommitConfirmation,
    ): OutboundAcknowledgementResult

    suspend fun expirePendingWork(
        workId: OutboundWorkId,
        failureCode: String,
    ): OutboundWork

    suspend fun cancelPendingWork(
        workId: OutboundWorkId,
        failureCode: String,
    ): OutboundWork

    suspend fun rebindPendingWork(
        rebind: OutboundWorkRebind,
    ): OutboundWork

    /**
     * The result is null when the mission has no current revision.
     */
    suspend fun currentMissionRevision(missionId: MissionId): MissionRevision?

    suspend fun currentMissionForRescue(rescueNodeId: NodeId): MissionRevision?

    suspend fun beginMigration(
        sourceSchemaVersion: Int,
        sourceSummary: MigrationDatasetSummary,
    ): OperationalMigrationState

    /**
     * The result is null when no migration state row exists.
     */
    suspend fun migrationState(): OperationalMigrationState?

    suspend fun completeMigration(
        importedSummary: MigrationDatasetSummary,
    ): OperationalMigrationState

    suspend fun importedMigrationSummary(): MigrationDatasetSummary

    /**
     * A batch outcome is returned as Imported with exact counts or Rejected with a reason code.
     */
    suspend fun importBatch(batch: SimpleV1ImportBatch): SimpleV1ImportResult

    /**
     * Each category has its own cutoff, and batchSize bounds how much one call processes.
     */
    suspend fun runBoundedRetention(
        now: EpochMillis,
        terminalWorkBefore: EpochMillis,
        expiredRecordBefore: EpochMillis,
        quarantineBefore: EpochMillis,
        batchSize: Int,
    ): SimpleV1RetentionResult
}
