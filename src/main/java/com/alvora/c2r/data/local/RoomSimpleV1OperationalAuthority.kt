/*
 * Stores and serves SimpleV1 operational data on a Room database. That data covers locally created
 * and inbound records, their delivery facts, outbound work through acknowledgement, retry and
 * terminal states, mission revision projections, bounded retention sweeps and a one-time migration
 * import. Write paths run inside withTransaction, so checks against stored rows and the writes
 * that follow commit or roll back together. A thrown require, check or error rolls the block back,
 * while a returned Quarantined or Rejected result commits, so any quarantine row written before it
 * is kept. Records are guarded by id and content hash, facts by receipt id through
 * insertOrReuseFact, and mission revisions by applyMissionProjection, which the local, inbound and
 * import paths share. The runtime counts as ready only after beginMigration, importBatch and
 * completeMigration have run in that order.
 */
package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleProgression
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalMigrationState
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundSubjectType
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.OutboundWorkState
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1DeliveryProjection
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import java.security.MessageDigest

/**
 * Every timestamp this class writes comes from clock: fact commit times, attempts,
 * acknowledgements, migration markers and quarantine rows. The retention sweep and the ready-work
 * query instead use the now passed in by the caller. database supplies every DAO and the
 * withTransaction scope that wraps each multi-step operation.
 */
@Suppress("TooManyFunctions")
class RoomSimpleV1OperationalAuthority(
    internal val database: OperationalDatabase,
    internal val clock: Clock,
) : SimpleV1OperationalAuthority {

    /**
     * The point lookups below read one row by its key and return null when no row exists; none of
     * them opens a transaction.
     */
    override suspend fun record(recordId: RecordId): SimpleV1Record? =
        database.operationalRecordV1Dao().get(recordId.value)?.toDomain()

    override suspend fun deliveryFact(receiptId: ReceiptId): DeliveryFact? =
        database.deliveryFactV1Dao().get(receiptId.value)?.toDomain()
    override suspend fun outboundWork(workId: OutboundWorkId): OutboundWork? =
        database.outboundWorkV1Dao().get(workId.value)?.toDomain()

    override suspend fun recentRecords(limit: Int): List<SimpleV1Record> {
        // A limit outside 1..MAX_PAGE_SIZE throws IllegalArgumentException before any query, so
        // for example 0 or a negative value never reaches the DAO.
        require(limit in 1..MAX_PAGE_SIZE) { "recent record limit must be in 1..1000" }
        return database.operationalRecordV1Dao().recent(limit).map { it.toDomain() }
    }

    override suspend fun createLocalRecord(request: LocalRecordCreateRequest): LocalRecordCreateResult {
        // requireValid throws on a malformed request before any database work, so nothing is
        // quarantined or stored for it.
        request.requireValid()
        // A record whose canonical form does not match its hash is quarantined against the stored hash.
        if (!SimpleV1RecordCanonicalV1.validate(request.record)) {
            // This transaction only writes a quarantine row and never inserts the record. accepted
            // is the stored hash when a row with this id exists and null otherwise.
            return database.withTransaction {
                val observed = request.record.contentHash
                val accepted = database.operationalRecordV1Dao().contentHash(request.record.recordId.value)?.let(::ContentHash)
                quarantineRecordConflict(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = observed,
                    sourceNodeId = request.localNodeId,
                    reasonCode = CANONICAL_RECORD_HASH_MISMATCH,
                )
                LocalRecordCreateResult.Quarantined(
                    recordId = request.record.recordId,
                    acceptedHash = accepted,
                    observedHash = observed,
                    reasonCode = CANONICAL_RECORD_HASH_MISMATCH,
                )
            }
        }
        // This is the main path: compare against any stored row, insert if new, apply the mission
        // projection, then store the outbound work. Returning Quarantined from inside the block
        // commits, so a record inserted before a later projection conflict stays stored.
        return database.withTransaction {
            val recordDao = database.operationalRecordV1Dao()
            val existing = recordDao.get(request.record.recordId.value)
            // The same id with a different hash is a conflict. The same id with the same hash is a
            // replay and skips the insert.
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
                )
            }
            val recordIdempotent = existing != null
            if (existing == null) {
                val insertedId = recordDao.insert(request.record.toEntity())
                // get returned null just before, so an ignored insert means the row appeared in
                // between. check then throws IllegalStateException and the whole transaction rolls
                // back.
                check(insertedId != INSERT_IGNORED) {
                    "local record insert collided without a visible primary-key row"
                }
            }
            // This runs after the record insert because applyMissionProjection looks up its
            // assignment record, so a projection whose assignment is this same record finds it. A
            // null projection gives MissionApplyOutcome.None.
            val projectionOutcome = applyMissionProjection(request.missionProjection)
            if (projectionOutcome is MissionApplyOutcome.Conflict) {
                // The quarantine row pairs the projection's accepted hash with the incoming
                // record's hash. The accepted hash is the assignment record's hash, or null when
                // that record is missing.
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
                )
            }
            val work = request.outboundWork
            var outboundIdempotent = false
            val storedWork = if (work == null) {
                null
            } else {
                val outboundDao = database.outboundWorkV1Dao()
                // An ignored insert means a row with this work id already exists. The row read
                // back on the next line, not the request's copy, is what the result carries, so a
                // reuse reports the stored state.
                val insertedId = outboundDao.insert(work.toEntity())
                outboundIdempotent = insertedId == INSERT_IGNORED
                checkNotNull(outboundDao.get(work.workId.value)?.toDomain())
            }
            // None yields a null projection here; Conflict has already returned above.
            val appliedProjection = (projectionOutcome as? MissionApplyOutcome.Applied)?.projection
            LocalRecordCreateResult.Stored(
                record = request.record,
                outboundWork = storedWork,
                recordWasReplay = recordIdempotent,
                outboundWorkWasReused = outboundIdempotent,
                missionProjection = appliedProjection,
            )
        }
    }

    // Creating a local fact validates the request, checks the parent record's hash,
    // inserts or reuses the fact, and stores the outbound work in one transaction.
    override suspend fun createLocalFact(request: LocalFactCreateRequest): LocalFactCreateResult {
        request.requireValid()
        return database.withTransaction {
            // The fact must name a stored record whose current hash equals the fact's contentHash.
            // A missing record gives UNKNOWN_RECORD and a different hash gives
            // RECORD_HASH_MISMATCH. Unlike the record paths, none of these rejections writes a
            // quarantine row.
            val currentParentHash = database.operationalRecordV1Dao()
                .contentHash(request.fact.recordId.value)
                ?: return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.UNKNOWN_RECORD
                )
            if (currentParentHash != request.fact.contentHash.value) {
                return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.RECORD_HASH_MISMATCH
                )
            }

            // On Replay the stored fact comes back and factWasReplay is true. A Conflict rejects
            // before any outbound work is written.
            val factWriteResult = insertOrReuseFact(request.fact)
            if (factWriteResult is FactInsertOutcome.Conflict) {
                return@withTransaction LocalFactCreateResult.Rejected(
                    request.fact,
                    reason = FactCommitRejection.RECEIPT_ID_CONFLICT
                )
            }

            // Outbound work is written only after the fact succeeds. An ignored insert marks it as
            // reused, and either way the stored row is read back and returned.
            val workInsertResult = database.outboundWorkV1Dao()
                .insert(request.outboundWork.toEntity())
            val outboundWorkReused = workInsertResult == INSERT_IGNORED
            val storedWork = checkNotNull(
                database.outboundWorkV1Dao()
                    .get(request.outboundWork.workId.value)
            ).toDomain()
            LocalFactCreateResult.Stored(
                fact = factWriteResult.fact,
                outboundWork = storedWork,
                factWasReplay = factWriteResult is FactInsertOutcome.Replay,
                outboundWorkWasReused = outboundWorkReused
            )
        }
    }

    // Inbound record commit path: validates a received record, checks it against
    // the stored record, applies the mission projection, and records the delivery
    // fact and any relay work inside one database transaction.
    override suspend fun commitInboundRecord(
        request: ReceiverRecordCommitRequest,
    ): ReceiverRecordCommitResult {
        val record = request.record
        // isFinalDestination is computed once and used both to validate the request and to choose
        // the fact type below.
        val isFinalDestination = request.isFinalDestination()
        request.requireValid(isFinalDestination)
        // A record whose hash does not match its canonical form is quarantined in its own
        // transaction against whatever hash is stored for that id. The previous hop is recorded as
        // the source node.
        if (!SimpleV1RecordCanonicalV1.validate(record)) {
            return database.withTransaction {
                val dao = database.operationalRecordV1Dao()
                val accepted = dao.contentHash(record.recordId.value)?.let(::ContentHash)
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = accepted,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = CANONICAL_RECORD_HASH_MISMATCH,
                )
                ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedHash = accepted,
                    observedHash = record.contentHash,
                    reasonCode = CANONICAL_RECORD_HASH_MISMATCH,
                )
            }
        }

        // The acknowledgement fact is built before the transaction opens, so its committedAt is
        // read from the clock even when the record later proves to be a replay or a conflict. A
        // final destination gets DESTINATION_STORED and any other receiver gets RELAY_STORED.
        val proposedFact = DeliveryFact.create(
            factType = if (isFinalDestination) {
                DeliveryFactType.DESTINATION_STORED
            } else {
                DeliveryFactType.RELAY_STORED
            },
            recordId = record.recordId,
            contentHash = record.contentHash,
            issuerNodeId = request.receivingNodeId,
            intendedRecipient = request.acknowledgementRecipient,
            missionRevision = request.missionRevisionRef,
            committedAt = clock.now(),
        )

        return database.withTransaction {
            val recordDao = database.operationalRecordV1Dao()
            val existingRecord = recordDao.get(record.recordId.value)
            // The same rule as the local path applies: a differing stored hash quarantines, and an
            // equal one is a replay.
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
                    acceptedHash = existing,
                    observedHash = record.contentHash,
                    reasonCode = "SIMPLE_V1_RECORD_HASH_CONFLICT",
                )
            }

            val recordWasCreated = existingRecord == null
            if (recordWasCreated) {
                // An ignored insert reports -1.
                val inserted = recordDao.insert(record.toEntity())
                check(inserted != INSERT_IGNORED) {
                    "operational record insert collided without a visible primary-key row"
                }
            }

            // The projection is applied after the record insert, inside the same transaction, so
            // an assignment carried by this very record is visible to it.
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
                    acceptedHash = missionOutcome.acceptedHash,
                    observedHash = record.contentHash,
                    reasonCode = missionOutcome.reasonCode,
                )
            }

            // If a fact with this receipt id is already stored with the same identity, it comes
            // back as Replay. The acknowledgement then keeps its original committedAt instead of
            // the one built above.
            val factOutcome = insertOrReuseFact(proposedFact)
            if (factOutcome is FactInsertOutcome.Conflict) {
                // A receipt id already held by a fact of a different identity quarantines the
                // record, with the stored fact's contentHash as the accepted hash.
                quarantineRecordConflict(
                    recordId = record.recordId,
                    acceptedHash = factOutcome.existing.contentHash,
                    observedHash = record.contentHash,
                    sourceNodeId = request.previousHopNodeId,
                    reasonCode = RECEIPT_ID_CONFLICT,
                )
                return@withTransaction ReceiverRecordCommitResult.Quarantined(
                    recordId = record.recordId,
                    acceptedHash = factOutcome.existing.contentHash,
                    observedHash = record.contentHash,
                    reasonCode = RECEIPT_ID_CONFLICT,
                )
            }
            val canonicalFact = factOutcome.fact

            var outboundWorkReused = false
            // Relay work is optional. An ignored insert marks it as reused and requires the
            // existing row to be present; otherwise error throws and the transaction rolls back.
            request.relayWork?.let { work ->
                val workDao = database.outboundWorkV1Dao()
                val inserted = workDao.insert(work.toEntity())
                if (inserted == INSERT_IGNORED) {
                    outboundWorkReused = true
                    val existingWork = database.outboundWorkV1Dao().get(work.workId.value)
                        ?: error("outbound work insert was ignored without an existing row")
                    existingWork.toDomain()
                }
            }

            // The Conflict branch cannot be reached because a conflict returned earlier; error
            // only keeps the when exhaustive.
            val missionProjection = when (missionOutcome) {
                is MissionApplyOutcome.Applied -> missionOutcome.projection
                MissionApplyOutcome.None -> null
                is MissionApplyOutcome.Conflict -> error("mission conflict must return before commit")
            }

            ReceiverRecordCommitResult.Committed(
                acknowledgement = canonicalFact,
                recordWasReplay = !recordWasCreated,
                factWasReplay = factOutcome is FactInsertOutcome.Replay,
                outboundWorkWasReused = outboundWorkReused,
                missionProjection = missionProjection,
            )
        }
    }

    // Inbound fact commits and acknowledgements of outbound work each run inside a database
    // transaction.
    override suspend fun commitInboundFact(fact: DeliveryFact): InboundFactCommitResult =
        database.withTransaction {
            // These are the same parent checks as createLocalFact: the record must exist and its
            // stored hash must equal the fact's hash before the fact is written.
            val parentHash = database.operationalRecordV1Dao().contentHash(fact.recordId.value)
                ?: return@withTransaction InboundFactCommitResult.Rejected(
                    fact = fact,
                    reason = FactCommitRejection.UNKNOWN_RECORD,
                )
            if (parentHash != fact.contentHash.value) {
                return@withTransaction InboundFactCommitResult.Rejected(
                    fact = fact,
                    reason = FactCommitRejection.RECORD_HASH_MISMATCH,
                )
            }
            // Inserted and Replay both commit, with a confirmation built from the fact now stored.
            // A receipt id held by a fact of a different identity is rejected without quarantine.
            when (val outcome = insertOrReuseFact(fact)) {
                is FactInsertOutcome.Inserted,
                is FactInsertOutcome.Replay,
                -> InboundFactCommitResult.Committed(
                    storedFact = outcome.fact,
                    confirmation = outcome.fact.confirmation(),
                    wasReplay = outcome is FactInsertOutcome.Replay,
                )

                is FactInsertOutcome.Conflict -> InboundFactCommitResult.Rejected(
                    fact = fact,
                    reason = FactCommitRejection.RECEIPT_ID_CONFLICT,
                )
            }
        }

    override suspend fun commitInboundFact(request: ReceiverFactCommitRequest): InboundFactCommitResult {
        // Validation runs before the transaction. The commit itself is delegated to
        // commitInboundFactBlock, with this authority passed as its second argument.
        request.requireValid()
        return database.withTransaction { commitInboundFactBlock(request, this@RoomSimpleV1OperationalAuthority) }
    }

    override suspend fun acknowledgeRecordWork(
        workId: OutboundWorkId,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult =
        database.withTransaction {
            // The checks run in order, each with its own rejection. The work must exist, its
            // subject must be a record, and both the receipt id and the record id must match the
            // fact. The record must then exist with the fact's hash. Only after that is the fact
            // written.
            val work = database.outboundWorkV1Dao().get(workId.value)?.toDomain()
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.WORK_NOT_FOUND)
            val subject = work.subject as? OutboundSubject.Record
                ?: return@withTransaction rejected(
                    workId = workId,
                    reason = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                )
            if (work.expectedAcknowledgementReceiptId != fact.receiptId || subject.recordId != fact.recordId) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }

            val recordHash = database.operationalRecordV1Dao().contentHash(fact.recordId.value)
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.UNKNOWN_RECORD)
            if (recordHash != fact.contentHash.value) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECORD_HASH_MISMATCH)
            }
            // The fact is stored, or its replay accepted, before the work state changes. A receipt
            // conflict is reported as RECEIPT_MISMATCH.
            if (insertOrReuseFact(fact) is FactInsertOutcome.Conflict) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }
            acknowledgePendingWork(work)
        }

    override suspend fun acknowledgeFactWork(
        workId: OutboundWorkId,
        confirmation: DeliveryFactCommitConfirmation,
    ): OutboundAcknowledgementResult =
        database.withTransaction {
            // Fact work is acknowledged from a confirmation rather than from a fact. Both the
            // expected receipt id and the subject's receipt id must equal the confirmation's
            // receipt id.
            val work = database.outboundWorkV1Dao().get(workId.value)?.toDomain()
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.WORK_NOT_FOUND)
            val subject = work.subject as? OutboundSubject.Fact
                ?: return@withTransaction rejected(
                    workId = workId,
                    reason = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                )
            if (work.expectedAcknowledgementReceiptId != confirmation.receiptId ||
                subject.receiptId != confirmation.receiptId
            ) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }
            // A confirmation only counts if the fact it names is already stored locally with the
            // same record id and content hash.
            val stored = database.deliveryFactV1Dao().get(confirmation.receiptId.value)?.toDomain()
            // If stored is null, stored?.recordId is null and differs from the confirmation's
            // record id, so the branch is taken and FACT_NOT_COMMITTED is chosen. When the first
            // comparison is false, stored is known to be non-null, so stored.contentHash can be
            // read directly.
            if (stored?.recordId != confirmation.recordId ||
                stored.contentHash != confirmation.contentHash
            ) {
                return@withTransaction if (stored == null) {
                    rejected(workId, OutboundAcknowledgementRejection.FACT_NOT_COMMITTED)
                } else {
                    rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
                }
            }
            acknowledgePendingWork(work)
        }

    override suspend fun readyOutboundWork(now: EpochMillis, limit: Int): List<OutboundWork> {
        // The same bound applies. readyPending receives the pending state code, the caller's now
        // and the limit; which rows come back is decided by that query.
        require(limit in 1..MAX_PAGE_SIZE) { "outbound work limit must be in 1..1000" }
        return database.outboundWorkV1Dao()
            .readyPending(OutboundWorkState.PENDING.wireValue, now.value, limit)
            .map { it.toDomain() }
    }

    override suspend fun recordOutboundAttempt(workId: OutboundWorkId): OutboundWork? = database.withTransaction {
        // The attempt time comes from the clock, not from the caller. An unknown work id still
        // runs the update and then returns null.
        val attemptedAt = clock.now()
        val dao = database.outboundWorkV1Dao()
        dao.recordAttempt(workId.value, OutboundWorkState.PENDING.wireValue, attemptedAt.value)
        dao.get(workId.value)?.toDomain()
    }

    override suspend fun scheduleOutboundRetry(
        workId: OutboundWorkId,
        expectedAttemptCount: Int,
        nextEligibleAt: EpochMillis,
        failureCode: String,
    ): OutboundWork? = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        // Missing work returns null. Every other failed precondition throws
        // IllegalArgumentException and rolls back. expectedAttemptCount refuses a stale caller:
        // one that read attemptCount 2 while the row now holds 3 is rejected.
        val current = dao.get(workId.value)?.toDomain() ?: return@withTransaction null
        require(current.state == OutboundWorkState.PENDING) { "retry requires pending work" }
        require(current.attemptCount == expectedAttemptCount) { "retry attempt count changed" }
        require(current.acknowledgedReceiptId == null) { "retry requires no terminal receipt" }
        // nextEligibleAt must be strictly later than the stored value, so a retry with the same
        // eligibility time throws.
        require(nextEligibleAt > current.nextEligibleAt) { "retry eligibility must advance" }
        // The pending state code and the expected attempt count are also passed to the DAO update
        // itself.
        dao.scheduleRetry(workId.value, OutboundWorkState.PENDING.wireValue, expectedAttemptCount, nextEligibleAt.value, failureCode)
        dao.get(workId.value)?.toDomain()
    }

    override suspend fun rebindPendingWork(rebind: OutboundWorkRebind): OutboundWork? = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        // Missing work returns null without any update.
        val current = dao.get(rebind.workId.value)?.toDomain() ?: return@withTransaction null
        // The copied value is not used; the stored row is updated through the DAO below.
        current.copy(
            expectedAcknowledgementReceiptId = rebind.expectedAcknowledgementReceiptId,
            nextHop = rebind.nextHop,
            messageLayer = rebind.messageLayer,
            urgency = rebind.urgency,
            routeRevision = rebind.routeRevision,
            hopCount = rebind.hopCount,
            nextEligibleAt = rebind.nextEligibleAt,
            lastFailureCode = null,
        )
        // databasePair splits the next hop into two values, passed as nextHopCode and
        // nextHopNodeId.
        val nextHop = rebind.nextHop.databasePair()
        dao.rebindPending(
            workId = rebind.workId.value,
            pendingStateCode = OutboundWorkState.PENDING.wireValue,
            nextHopCode = nextHop.first,
            nextHopNodeId = nextHop.second,
            expectedReceiptId = rebind.expectedAcknowledgementReceiptId.value,
            messageLayerCode = rebind.messageLayer.wireValue,
            urgency = rebind.urgency,
            routeRevision = rebind.routeRevision,
            hopCount = rebind.hopCount,
            nextEligibleAtEpochMillis = rebind.nextEligibleAt.value,
        )
        // The row is read back after the update, so the result reflects what the DAO stored.
        dao.get(rebind.workId.value)?.toDomain()
    }

    /**
     * Cancel and expire share markTerminal, which throws rather than returning null for an unknown
     * id.
     */
    override suspend fun cancelPendingWork(workId: OutboundWorkId, failureCode: String): OutboundWork =
        markTerminal(workId.value, OutboundWorkState.CANCELLED, failureCode)

    override suspend fun expirePendingWork(workId: OutboundWorkId, failureCode: String): OutboundWork =
        markTerminal(workId.value, OutboundWorkState.EXPIRED, failureCode)

    // Runs the bounded retention sweep in one transaction, purging expired and terminal work and stale records, and returns the counts of what was removed.
    override suspend fun runBoundedRetention(
        now: EpochMillis,
        terminalWorkBefore: EpochMillis,
        expiredRecordBefore: EpochMillis,
        quarantineBefore: EpochMillis,
        batchSize: Int,
    ): SimpleV1RetentionResult {
        // batchSize must lie in 1..MAX_RETENTION_BATCH_SIZE, and no cutoff may be later than now.
        // Any violation throws before the transaction opens.
        require(batchSize in 1..MAX_RETENTION_BATCH_SIZE) { "retention batch size must be in 1..256" }
        require(terminalWorkBefore <= now) {
            "terminal work cutoff cannot be in the future"
        }
        require(expiredRecordBefore <= now) {
            "expired record cutoff cannot be in the future"
        }
        require(quarantineBefore <= now) {
            "quarantine cutoff cannot be in the future"
        }
        return database.withTransaction {
            val work = database.outboundWorkV1Dao()
            val records = database.operationalRecordV1Dao()
            val facts = database.deliveryFactV1Dao()
            val revisions = database.missionRevisionV1Dao()
            val retention = database.retentionDao()
            val recordSubject = OutboundSubjectType.RECORD.wireValue
            val factSubject = OutboundSubjectType.FACT.wireValue

            // expireDuePending receives the pending and expired state codes, now and
            // RETENTION_TTL_EXPIRED. At most batchSize rows are affected, and its return value is
            // reported as expiredPendingWork.
            val expiredPending = work.expireDuePending(
                pendingStateCode = OutboundWorkState.PENDING.wireValue,
                expiredStateCode = OutboundWorkState.EXPIRED.wireValue,
                nowEpochMillis = now.value,
                failureCode = RETENTION_TTL_EXPIRED,
                limit = batchSize,
            )
            // Work in any of TERMINAL_WORK_STATE_CODES is deleted against the terminalWorkBefore
            // cutoff, at most batchSize rows.
            val deletedTerminalWork = work.deleteOldTerminal(
                terminalStateCodes = TERMINAL_WORK_STATE_CODES,
                beforeEpochMillis = terminalWorkBefore.value,
                limit = batchSize,
            )
            // The DAO picks candidate records from the cutoff, the pending state code and both
            // subject type codes, returning at most batchSize ids.
            val expiredRecordIds = records.expiredRetentionCandidates(
                beforeEpochMillis = expiredRecordBefore.value,
                pendingStateCode = OutboundWorkState.PENDING.wireValue,
                recordSubjectTypeCode = recordSubject,
                factSubjectTypeCode = factSubject,
                limit = batchSize,
            )
            val deletedRecords: Int
            val deletedFacts: Int
            val deletedRevisions: Int
            // With no candidates, no delete query runs and all three counts are zero.
            if (expiredRecordIds.isEmpty()) {
                deletedRecords = 0
                deletedFacts = 0
                deletedRevisions = 0
            } else {
                // Dependent rows go first. Outbound work tied to the ids through either subject
                // type code is deleted, then mission revisions through deleteTerminalForRecords,
                // then delivery facts, and the records last.
                work.deleteForRecords(
                    recordIds = expiredRecordIds,
                    recordSubjectTypeCode = recordSubject,
                    factSubjectTypeCode = factSubject,
                )
                deletedRevisions = revisions.deleteTerminalForRecords(expiredRecordIds)
                deletedFacts = facts.deleteForRecords(expiredRecordIds)
                deletedRecords = records.deleteByIds(expiredRecordIds)
            }
            // Each of the five ephemeral deletes is bounded by batchSize on its own. With
            // batchSize 100, one sweep can remove up to 500 ephemeral rows, summed into
            // deletedEphemeralRows.
            val deletedPeers = retention.deleteExpiredPeerObservations(now.value, batchSize)
            val deletedLinks = retention.deleteExpiredLinkObservations(now.value, batchSize)
            val deletedEdges = retention.deleteExpiredTopologyEdges(now.value, batchSize)
            val deletedRoutes = retention.deleteExpiredRoutes(now.value, batchSize)
            val deletedHandled = retention.deleteExpiredHandledIds(now.value, batchSize)
            // The quarantine delete runs while the result is being built, so it is the last
            // statement in the transaction. Each call removes at most one batch per category.
            SimpleV1RetentionResult(
                expiredPendingWork = expiredPending,
                deletedTerminalWork = deletedTerminalWork,
                deletedRecords = deletedRecords,
                deletedDeliveryFacts = deletedFacts,
                deletedMissionRevisions = deletedRevisions,
                deletedEphemeralRows = deletedPeers + deletedLinks + deletedEdges +
                    deletedRoutes + deletedHandled,
                deletedQuarantineRows = retention.deleteOldQuarantineMetadata(
                    quarantineBefore.value,
                    batchSize,
                ),
            )
        }
    }

    // Reads the record, its delivery facts and its outbound work in one transaction.
    override suspend fun deliveryState(recordId: RecordId): UserVisibleDeliveryState? =
        database.withTransaction {
            // A missing record yields null and no other query runs. Facts and outbound work are
            // each capped at MAX_PAGE_SIZE rows, so rows past that cap do not reach the
            // projection.
            val record = database.operationalRecordV1Dao().get(recordId.value)?.toDomain()
                ?: return@withTransaction null
            SimpleV1DeliveryProjection.project(
                record = record,
                facts = database.deliveryFactV1Dao().forRecord(recordId.value, MAX_PAGE_SIZE).map { it.toDomain() },
                outboundWork = database.outboundWorkV1Dao()
                    .forRecord(OutboundSubjectType.RECORD.wireValue, recordId.value, MAX_PAGE_SIZE)
                    .map { it.toDomain() },
            )
        }

    override suspend fun factsForRecord(
        recordId: RecordId,
        limit: Int,
    ): List<DeliveryFact> {
        // The same bound applies: a limit outside 1..MAX_PAGE_SIZE throws before the query.
        require(limit in 1..MAX_PAGE_SIZE) { "delivery fact limit must be in 1..1000" }
        return database.deliveryFactV1Dao()
            .forRecord(recordId.value, limit)
            .map { it.toDomain() }
    }

    /**
     * These lookups return the revision the DAO holds as current; applyMissionProjection maintains
     * that marker when it inserts new revisions.
     */
    override suspend fun currentMissionRevision(missionId: MissionId): MissionRevision? =
        database.missionRevisionV1Dao().current(missionId.value)?.toDomain()

    override suspend fun currentMissionForRescue(
        rescueNodeId: NodeId,
    ): MissionRevision? =
        database.missionRevisionV1Dao().currentForRescue(rescueNodeId.value)?.toDomain()

    /**
     * Imports a batch in one transaction: checks the migration state, preflights
     * the batch and writes records, delivery facts, outbound work and mission revisions.
     */
    override suspend fun importBatch(batch: SimpleV1ImportBatch): SimpleV1ImportResult =
        database.withTransaction {
            // Import needs a marker that beginMigration created and completeMigration has not yet
            // closed. Otherwise the batch is rejected without any write.
            val migration = database.operationalMigrationStateDao().get()?.toDomain()
                ?: return@withTransaction SimpleV1ImportResult.Rejected(recordId = null, reasonCode = MIGRATION_NOT_ACTIVE)
            if (migration.isComplete) {
                return@withTransaction SimpleV1ImportResult.Rejected(recordId = null, reasonCode = MIGRATION_ALREADY_COMPLETE)
            }

            // Preflight runs before any insert, so a rejected batch writes nothing except the
            // optional quarantine row. That row commits because the block returns normally.
            preflightImport(batch)?.let { rejection ->
                if (
                    rejection.recordId != null &&
                    rejection.observedHash != null &&
                    rejection.sourceNodeId != null
                ) {
                    // A quarantine row is written only when the rejection names a record, an
                    // observed hash and a source node. IMPORT_FACT_PARENT_MISSING and
                    // RECEIPT_ID_CONFLICT rejections carry nulls there and write none.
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

            // These counters split each table into new rows and replays, which become
            // SimpleV1ImportCounts.
            var insertedRecords = 0
            var replayedRecords = 0
            var insertedFacts = 0
            var replayedFacts = 0
            var insertedWork = 0
            var replayedWork = 0
            var insertedMissions = 0
            var replayedMissions = 0

            // Records go first so that facts, work subjects and mission assignments in the same
            // batch find their parents. A record repeated in the batch is inserted once, and its
            // later copy counts as a replay.
            batch.records.forEach { record ->
                if (database.operationalRecordV1Dao().insert(record.toEntity()) == INSERT_IGNORED) {
                    replayedRecords += 1
                } else {
                    insertedRecords += 1
                }
            }

            // Conflict cannot occur after a passing preflight. If it did, error would roll back
            // the whole batch, including records already inserted.
            batch.deliveryFacts.forEach { fact ->
                when (insertOrReuseFact(fact)) {
                    is FactInsertOutcome.Inserted -> insertedFacts += 1
                    is FactInsertOutcome.Replay -> replayedFacts += 1
                    is FactInsertOutcome.Conflict -> error("preflight must reject conflicting delivery facts")
                }
            }

            // A work id that is already stored, or repeated in the batch, makes the insert ignored
            // and counts as a replay.
            batch.outboundWork.forEach { work ->
                if (database.outboundWorkV1Dao().insert(work.toEntity()) == INSERT_IGNORED) {
                    replayedWork += 1
                } else {
                    insertedWork += 1
                }
            }

            // Existence is read before applyMissionProjection because the apply inserts the row,
            // after which the check would always find it.
            batch.missionRevisions.forEach { mission ->
                val alreadyExisted =
                    database.missionRevisionV1Dao().get(mission.missionId.value, mission.revision) != null
                when (applyMissionProjection(mission)) {
                    is MissionApplyOutcome.Applied -> {
                        if (alreadyExisted) {
                            replayedMissions += 1
                        } else {
                            insertedMissions += 1
                        }
                    }
                    is MissionApplyOutcome.Conflict -> error("preflight must reject conflicting mission revisions")
                    // A non-null candidate never produces None, so this branch only guards
                    // exhaustiveness.
                    MissionApplyOutcome.None -> error("non-null imported mission must produce a projection")
                }
            }

            SimpleV1ImportResult.Imported(
                SimpleV1ImportCounts(
                    insertedRecords = insertedRecords,
                    replayedRecords = replayedRecords,
                    insertedDeliveryFacts = insertedFacts,
                    replayedDeliveryFacts = replayedFacts,
                    insertedOutboundWork = insertedWork,
                    replayedOutboundWork = replayedWork,
                    insertedMissionRevisions = insertedMissions,
                    replayedMissionRevisions = replayedMissions,
                ),
            )
        }

    /**
     * The full-table digest runs inside a transaction so that the counts and the hash describe the
     * same state.
     */
    override suspend fun importedMigrationSummary(): MigrationDatasetSummary =
        database.withTransaction { calculateImportedMigrationSummary() }

    /**
     * This returns null until beginMigration has stored a marker.
     */
    override suspend fun migrationState(): OperationalMigrationState? =
        database.operationalMigrationStateDao()
            .get()
            ?.toDomain()

    override suspend fun beginMigration(
        sourceSchemaVersion: Int,
        sourceSummary: MigrationDatasetSummary,
    ): OperationalMigrationState = database.withTransaction {
        // Begin is idempotent for the same cutover, and a repeat returns the stored marker with
        // its original start time. For example, after beginning with version 1 and summary S,
        // calling again with 1 and S returns that marker. Version 3 or a different summary throws
        // MigrationStateConflictException.
        val existing = database.operationalMigrationStateDao().get()?.toDomain()
        if (existing != null) {
            // An existing marker may only be reused for the same cutover.
            if (
                existing.sourceSchemaVersion != sourceSchemaVersion ||
                    existing.destinationSchemaVersion != 2 ||
                    existing.sourceSummary != sourceSummary
            ) {
                throw MigrationStateConflictException(
                    "migration marker already belongs to a different cutover",
                )
            }
            return@withTransaction existing
        }

        // The destination schema version is fixed at 2, the start time comes from the clock, and
        // the last two arguments start as null.
        val state = OperationalMigrationState(
            sourceSchemaVersion,
            2,
            clock.now(),
            sourceSummary,
            null,
            null,
        )
        val rowId = database.operationalMigrationStateDao().insert(state.toEntity())
        // get returned null inside this transaction, so an ignored insert is unexpected; error
        // throws and the block rolls back.
        if (rowId == INSERT_IGNORED) {
            error("migration marker insert was ignored without an existing row")
        }
        state
    }

    override suspend fun completeMigration(
        importedSummary: MigrationDatasetSummary,
    ): OperationalMigrationState = database.withTransaction {
        val existing = database.operationalMigrationStateDao().get()?.toDomain()
            ?: throw MigrationStateConflictException(
                "migration cannot complete before it begins",
            )
        // A completed marker is returned unchanged only when the same summary is passed again. Any
        // other summary throws, so completion is recorded once.
        if (existing.isComplete) {
            if (existing.importedSummary != importedSummary) {
                throw MigrationStateConflictException(
                    "completed migration marker cannot be changed",
                )
            }
            return@withTransaction existing
        }

        // The caller's summary must first equal the whole summary recorded at begin, and then
        // match what is actually stored.
        if (existing.sourceSummary != importedSummary) {
            throw MigrationStateConflictException(
                "imported counts or checks do not match the migration source",
            )
        }

        // The aggregate hash is only compared when the caller supplied one.
        val actual = calculateImportedMigrationSummary()
        // The counts are compared field by field. For example, a summary claiming 10 records while
        // the table holds 9 throws, and nothing is marked complete.
        if (
            actual.recordCount != importedSummary.recordCount ||
            actual.deliveryFactCount != importedSummary.deliveryFactCount ||
            actual.outboundWorkCount != importedSummary.outboundWorkCount ||
            actual.missionRevisionCount != importedSummary.missionRevisionCount ||
            (importedSummary.aggregateHash != null && actual.aggregateHash != importedSummary.aggregateHash)
        ) {
            throw MigrationStateConflictException(
                "persisted import does not match the completion counts or checks",
            )
        }

        val completedAt = clock.now()
        // complete receives the imported counts, the optional aggregate hash value and the clock's
        // completion time. It must report exactly one updated row.
        val updated = database.operationalMigrationStateDao().complete(
            importedSummary.recordCount,
            importedSummary.deliveryFactCount,
            importedSummary.outboundWorkCount,
            importedSummary.missionRevisionCount,
            importedSummary.aggregateHash?.value,
            completedAt.value,
        )
        check(updated == 1) {
            "migration completion marker changed concurrently"
        }

        // The marker is re-read so that the returned state is the stored one.
        checkNotNull(database.operationalMigrationStateDao().get()).toDomain()
    }

    override suspend fun isOperationalRuntimeReady(): Boolean {
        val state = migrationState()
        // A null state gives false, so the runtime stays not ready until completeMigration has run
        // with destination version 2.
        return state?.isComplete == true &&
            state.destinationSchemaVersion == 2
    }

    private suspend fun acknowledgePendingWork(work: OutboundWork): OutboundAcknowledgementResult {
        // An already acknowledged item counts as a replay only when its stored receipt equals the
        // expected one. An ACKED row with another receipt, or none, is rejected as not pending.
        if (work.state == OutboundWorkState.ACKED) {
            return if (
                work.acknowledgedReceiptId != null &&
                work.acknowledgedReceiptId == work.expectedAcknowledgementReceiptId
            ) {
                OutboundAcknowledgementResult.Acknowledged(work = work, wasReplay = true)
            } else {
                rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
            }
        }

        // Cancelled, expired and any other non-pending work is rejected.
        if (work.state != OutboundWorkState.PENDING) {
            return rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
        }

        val dao = database.outboundWorkV1Dao()
        // The update is conditional on the pending state code. It stores the expected receipt id,
        // which both callers have already matched against the incoming fact or confirmation, along
        // with the clock's time.
        val updatedRows = dao.markAcknowledged(
            workId = work.workId.value,
            pendingStateCode = OutboundWorkState.PENDING.wireValue,
            ackedStateCode = OutboundWorkState.ACKED.wireValue,
            receiptId = work.expectedAcknowledgementReceiptId.value,
            acknowledgedAtEpochMillis = clock.now().value,
        )

        // A nonzero count means this call made the transition. The row is read back so the result
        // shows the stored acknowledgement.
        if (updatedRows != 0) {
            return OutboundAcknowledgementResult.Acknowledged(
                work = checkNotNull(dao.get(work.workId.value)).toDomain(),
                wasReplay = false,
            )
        }

        // The conditional update matched nothing; a concurrent acknowledgement with the
        // same receipt still counts as a replay.
        val latestWork = dao.get(work.workId.value)?.toDomain()
        if (
            latestWork?.state == OutboundWorkState.ACKED &&
            latestWork.acknowledgedReceiptId != null &&
            latestWork.acknowledgedReceiptId == work.expectedAcknowledgementReceiptId
        ) {
            return OutboundAcknowledgementResult.Acknowledged(work = latestWork, wasReplay = true)
        }

        // Anything else is rejected as not pending, including a row that has disappeared.
        return rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
    }

    private suspend fun markTerminal(
        workId: String,
        state: OutboundWorkState,
        failureCode: String,
    ): OutboundWork = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        // requireNotNull throws IllegalArgumentException for an unknown id, and the state check
        // makes a second terminal transition throw. For example, cancelling work that has already
        // expired fails with "pending work must be terminal once".
        val pending = requireNotNull(dao.get(workId))
        require(pending.stateCode == OutboundWorkState.PENDING.wireValue) {
            "pending work must be terminal once"
        }
        // The DAO update is also conditioned on the pending state code, and the row is re-read
        // after it.
        dao.markTerminal(
            workId = workId,
            pendingStateCode = OutboundWorkState.PENDING.wireValue,
            terminalStateCode = state.wireValue,
            failureCode = failureCode,
        )
        requireNotNull(dao.get(workId)).toDomain()
    }

    /**
     * All fact writes here go through this method: local and inbound commits, record
     * acknowledgements and import. Inserted carries the fact passed in, while Replay and Conflict
     * carry the stored one.
     */
    internal suspend fun insertOrReuseFact(fact: DeliveryFact): FactInsertOutcome {
        val dao = database.deliveryFactV1Dao()
        val insertedRow = dao.insert(fact.toEntity())
        // -1 means the insert was ignored because a row for this receipt already exists.
        return if (insertedRow != INSERT_IGNORED) {
            FactInsertOutcome.Inserted(fact)
        } else {
            val existing = checkNotNull(dao.get(fact.receiptId.value)) {
                "delivery fact insert was ignored without an existing row"
            }.toDomain()
            // Identity equality decides between replay and conflict. A stored fact with the same
            // receipt id but a different identity is never overwritten.
            if (existing.hasSameIdentityAs(fact)) {
                FactInsertOutcome.Replay(existing)
            } else {
                FactInsertOutcome.Conflict(existing)
            }
        }
    }

    /**
     * Applies a mission revision projection: checking the assignment record,
     * comparing against the stored revision, inserting or advancing the row, and
     * marking the new revision as current.
     */
    private suspend fun applyMissionProjection(candidate: MissionRevision?): MissionApplyOutcome {
        if (candidate == null) return MissionApplyOutcome.None
        // The assignment record must exist and have type MISSION. A missing one gives a conflict
        // with a null accepted hash, and a wrong type carries that record's hash.
        val record = database.operationalRecordV1Dao().get(candidate.assignmentRecordId.value)
            ?: return MissionApplyOutcome.Conflict(
                acceptedHash = null,
                reasonCode = MISSION_ASSIGNMENT_MISSING,
            )
        if (record.recordTypeCode != RecordType.MISSION.wireValue) {
            return MissionApplyOutcome.Conflict(
                acceptedHash = ContentHash(record.contentHash),
                reasonCode = MISSION_ASSIGNMENT_TYPE_CONFLICT,
            )
        }
        val dao = database.missionRevisionV1Dao()
        // An existing row for the same mission and revision must agree on the assignment record
        // and both node ids. Any difference is a conflict, and nothing is written.
        dao.get(candidate.missionId.value, candidate.revision)?.let { existing ->
            if (
                existing.assignmentRecordId != candidate.assignmentRecordId.value ||
                existing.helpNodeId != candidate.helpNodeId.value ||
                existing.rescueNodeId != candidate.rescueNodeId.value
            ) return MissionApplyOutcome.Conflict(
                acceptedHash = ContentHash(record.contentHash),
                reasonCode = MISSION_REVISION_CONFLICT,
            )
            val storedModel = existing.toDomain()
            // The stored row is advanced only when the candidate is not older and the lifecycle
            // step is allowed. With a stored updatedAt of 100, a candidate at 90 changes nothing,
            // while one at 100 with an allowed step advances it. Either way Applied carries the
            // re-read row.
            if (
                candidate.updatedAt >= storedModel.updatedAt &&
                MissionLifecycleProgression.canAdvance(
                    storedModel.lifecycleStatus,
                    candidate.lifecycleStatus,
                )
            ) dao.advanceProjection(
                candidate.missionId.value,
                candidate.revision,
                candidate.lastKnownHelpLocation?.latitude,
                candidate.lastKnownHelpLocation?.longitude,
                candidate.lastKnownHelpLocation?.accuracyMeters,
                candidate.lastKnownHelpLocation?.observedAt?.value,
                candidate.lifecycleStatus.wireValue,
                candidate.isTerminal,
                candidate.updatedAt.value,
            )
            return MissionApplyOutcome.Applied(
                checkNotNull(dao.get(candidate.missionId.value, candidate.revision)).toDomain(),
            )
        }
        // A new revision becomes current only when no revision is current or when it is higher.
        // With revision 3 current, candidate 5 takes over, while candidate 2 is stored but stays
        // non-current.
        val currentRevision = dao.current(candidate.missionId.value)
        val candidateIsCurrent =
            currentRevision == null || candidate.revision > currentRevision.revision
        // The row is inserted as non-current first. Only then does clearOtherCurrent release the
        // previous holder, and markCurrent must update exactly one row.
        val inserted = dao.insert(candidate.toEntity(isCurrent = false))
        check(inserted != INSERT_IGNORED) {
            "mission revision insert collided without an existing primary-key row"
        }
        if (candidateIsCurrent) {
            dao.clearOtherCurrent(candidate.missionId.value, candidate.revision)
            check(
                dao.markCurrent(candidate.missionId.value, candidate.revision) == 1,
            ) { "new mission revision could not become current" }
        }
        // The candidate is returned as passed rather than re-read from the DAO.
        return MissionApplyOutcome.Applied(candidate)
    }

    // Checks records, delivery facts, outbound work and mission revisions of an import
    // batch against each other and against stored state; returns the first conflict found.
    private suspend fun preflightImport(
        batch: SimpleV1ImportBatch,
    ): ImportPreflightRejection? {
        // Each map keeps the first item seen for its key, so later duplicates are compared against
        // that first one. The maps also let later sections find parents that exist only in the
        // batch.
        val records = LinkedHashMap<RecordId, SimpleV1Record>()
        for (record in batch.records) {
            // This builds a rejection naming this record, its observed hash and its origin node,
            // so importBatch always quarantines record-level rejections.
            val rejection = { code: String, existingHash: ContentHash? ->
                ImportPreflightRejection(
                    record.recordId,
                    existingHash,
                    record.contentHash,
                    record.originNodeId,
                    code,
                )
            }
            // A record failing canonical validation is rejected with the hash stored for its id as
            // the accepted hash, or null when nothing is stored.
            if (!SimpleV1RecordCanonicalV1.validate(record)) {
                return rejection(
                    CANONICAL_RECORD_HASH_MISMATCH,
                    database.operationalRecordV1Dao().contentHash(record.recordId.value)
                        ?.let(::ContentHash),
                )
            }
            // The same id may appear twice in the batch only with the same hash, and a stored row
            // must also carry that hash.
            val priorInBatch = records[record.recordId]
            if (priorInBatch == null) records[record.recordId] = record
            if (priorInBatch != null && priorInBatch.contentHash != record.contentHash) {
                return rejection("SIMPLE_V1_RECORD_HASH_CONFLICT", priorInBatch.contentHash)
            }
            val stored = database.operationalRecordV1Dao().get(record.recordId.value)
            if (stored != null && ContentHash(stored.contentHash) != record.contentHash) {
                return rejection("SIMPLE_V1_RECORD_HASH_CONFLICT", ContentHash(stored.contentHash))
            }
        }
        val receiptIdentities = LinkedHashMap<ReceiptId, DeliveryFact>()
        for (fact in batch.deliveryFacts) {
            // The parent lookup prefers the batch copy and falls back to the stored row. The
            // fact's hash must equal the parent's hash.
            val parent = records[fact.recordId]
                ?: database.operationalRecordV1Dao().get(fact.recordId.value)?.toDomain()
            if (parent == null) {
                return ImportPreflightRejection(
                    fact.recordId,
                    null,
                    null,
                    null,
                    IMPORT_FACT_PARENT_MISSING,
                )
            }
            if (parent.contentHash != fact.contentHash) {
                return ImportPreflightRejection(
                    fact.recordId, parent.contentHash, fact.contentHash,
                    fact.issuerNodeId, IMPORT_FACT_HASH_MISMATCH,
                )
            }
            // The same rule applies to receipt ids: a repeat in the batch, or a stored fact with
            // that receipt, must have the same identity.
            val priorFact = receiptIdentities[fact.receiptId]
            if (priorFact == null) receiptIdentities[fact.receiptId] = fact
            if (priorFact != null && !priorFact.hasSameIdentityAs(fact)) {
                return ImportPreflightRejection(
                    fact.recordId, null, null, null, RECEIPT_ID_CONFLICT
                )
            }
            val storedFact = database.deliveryFactV1Dao().get(fact.receiptId.value)?.toDomain()
            if (storedFact != null && !storedFact.hasSameIdentityAs(fact)) {
                return ImportPreflightRejection(
                    fact.recordId, null, null, null, RECEIPT_ID_CONFLICT
                )
            }
        }
        val workAtoms = LinkedHashMap<OutboundWorkId, OutboundWork>()
        for (work in batch.outboundWork) {
            // Duplicate work must be fully equal, not merely share an id. The rejection names a
            // record id only for record-subject work.
            val priorWork = workAtoms[work.workId]
            if (priorWork == null) workAtoms[work.workId] = work
            if (priorWork != null && priorWork != work) {
                return ImportPreflightRejection(
                    (work.subject as? OutboundSubject.Record)?.recordId,
                    null,
                    null,
                    null,
                    IMPORT_WORK_ID_CONFLICT,
                )
            }
            // The subject must exist in the batch or in storage. For example, work pointing at a
            // receipt id that is neither among this batch's facts nor stored is rejected with
            // IMPORT_WORK_SUBJECT_MISSING.
            val subjectExists = when (val subject = work.subject) {
                is OutboundSubject.Record ->
                    records.containsKey(subject.recordId) ||
                        database.operationalRecordV1Dao().get(subject.recordId.value) != null
                is OutboundSubject.Fact ->
                    receiptIdentities.containsKey(subject.receiptId) ||
                        database.deliveryFactV1Dao().get(subject.receiptId.value) != null
            }
            if (!subjectExists) {
                return ImportPreflightRejection(
                    (work.subject as? OutboundSubject.Record)?.recordId, null, null, null,
                    IMPORT_WORK_SUBJECT_MISSING,
                )
            }
        }
        val revisions = LinkedHashMap<Pair<MissionId, Int>, MissionRevision>()
        for (revision in batch.missionRevisions) {
            // The assignment may come from the batch or from storage. A missing one rejects with
            // no hashes, so no quarantine row is written.
            val assignment = records[revision.assignmentRecordId]
                ?: database.operationalRecordV1Dao().get(revision.assignmentRecordId.value)?.toDomain()
                ?: return ImportPreflightRejection(
                    revision.assignmentRecordId, null, null, null, MISSION_ASSIGNMENT_MISSING
                )
            // For a wrong assignment type, the assignment's own hash fills both hash slots and its
            // origin node fills the source, so importBatch quarantines it.
            if (assignment.recordType != RecordType.MISSION) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId, assignment.contentHash, assignment.contentHash,
                    assignment.originNodeId, MISSION_ASSIGNMENT_TYPE_CONFLICT,
                )
            }
            val key = revision.missionId to revision.revision
            val prior = revisions[key]
            if (prior == null) revisions[key] = revision
            // && binds tighter than ||, so each clause reads as "a prior revision exists and this
            // one field differs".
            if (prior != null &&
                prior.assignmentRecordId != revision.assignmentRecordId ||
                prior != null &&
                prior.helpNodeId != revision.helpNodeId ||
                prior != null &&
                prior.rescueNodeId != revision.rescueNodeId
            ) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId, null, null, null, MISSION_REVISION_CONFLICT
                )
            }
            // This mirrors the three identity checks in applyMissionProjection, so the import loop
            // does not meet a revision conflict against stored rows.
            val storedRevision = database.missionRevisionV1Dao().get(
                revision.missionId.value,
                revision.revision,
            )
            if (storedRevision != null &&
                (
                    storedRevision.assignmentRecordId != revision.assignmentRecordId.value ||
                        storedRevision.helpNodeId != revision.helpNodeId.value ||
                        storedRevision.rescueNodeId != revision.rescueNodeId.value
                    )
            ) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId,
                    assignment.contentHash,
                    assignment.contentHash,
                    assignment.originNodeId,
                    MISSION_REVISION_CONFLICT,
                )
            }
        }
        // null means the whole batch passed every check.
        return null
    }

        // Computes the aggregate migration summary by walking each table page by page, folding
        // the rows into a SHA-256 digest, and then counting every table.
        private suspend fun calculateImportedMigrationSummary(): MigrationDatasetSummary {
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest begins with MIGRATION_SUMMARY_CONTRACT, so the hash depends on that
            // marker as well as on the rows.
            digest.updateCanonicalField(MIGRATION_SUMMARY_CONTRACT)
            // Each table is read with keyset pagination: the cursor moves to the last key of each
            // page, and the loop stops at the first page shorter than MIGRATION_CHECK_PAGE_SIZE.
            // With page size N and 2N rows, pages of N, N and 0 rows are read.
            var afterRecordId = ""
            while (true) {
                val page = database.operationalRecordV1Dao().migrationCheckPage(
                    afterRecordId,
                    MIGRATION_CHECK_PAGE_SIZE
                )
                // For records, both the id and the content hash enter the digest, after a "record"
                // tag.
                page.forEach { row ->
                    digest.updateCanonicalField("record")
                    digest.updateCanonicalField(row.recordId)
                    digest.updateCanonicalField(row.contentHash)
                }
                // On an empty page the cursor keeps its value, and the short-page test then ends
                // the loop.
                afterRecordId = page.lastOrNull()?.recordId ?: afterRecordId
                if (page.size != MIGRATION_CHECK_PAGE_SIZE) {
                    break
                }
            }
            var afterReceiptId = ""
            while (true) {
                val page = database.deliveryFactV1Dao().migrationCheckPage(
                    afterReceiptId,
                    MIGRATION_CHECK_PAGE_SIZE
                )
                // Facts contribute only their receipt ids, after a "fact" tag.
                page.forEach { row ->
                    digest.updateCanonicalField("fact")
                    digest.updateCanonicalField(row.receiptId)
                }
                afterReceiptId = page.lastOrNull()?.receiptId ?: afterReceiptId
                if (page.size != MIGRATION_CHECK_PAGE_SIZE) {
                    break
                }
            }
            var afterWorkId = ""
            while (true) {
                val page = database.outboundWorkV1Dao().migrationCheckPage(
                    afterWorkId,
                    MIGRATION_CHECK_PAGE_SIZE
                )
                // Outbound work contributes only its work ids, after a "work" tag.
                page.forEach { row ->
                    digest.updateCanonicalField("work")
                    digest.updateCanonicalField(row.workId)
                }
                afterWorkId = page.lastOrNull()?.workId ?: afterWorkId
                if (page.size != MIGRATION_CHECK_PAGE_SIZE) {
                    break
                }
            }
            var afterMissionId = ""
            // Mission revisions page on the missionId and revision pair, because one mission can
            // have several revision rows.
            var afterMissionRevision = -1
            while (true) {
                val page = database.missionRevisionV1Dao().migrationCheckPage(
                    afterMissionId,
                    afterMissionRevision,
                    MIGRATION_CHECK_PAGE_SIZE
                )
                // The revision number is hashed as its decimal string, along with the assignment
                // record id and the lifecycle status code.
                page.forEach { row ->
                    digest.updateCanonicalField("mission")
                    digest.updateCanonicalField(row.missionId)
                    digest.updateCanonicalField(row.revision.toString())
                    digest.updateCanonicalField(row.assignmentRecordId)
                    digest.updateCanonicalField(row.lifecycleStatusCode)
                }
                // Both parts of the cursor move together, and only when the page has rows.
                page.lastOrNull()?.let { row ->
                    afterMissionId = row.missionId
                    afterMissionRevision = row.revision
                }
                if (page.size != MIGRATION_CHECK_PAGE_SIZE) {
                    break
                }
            }
            // The counts come from separate count queries after the walk. The hash is the 32-byte
            // SHA-256 result written as 64 lowercase hex digits, two per byte, so byte 0x0a
            // becomes "0a".
            return MigrationDatasetSummary(
                recordCount = database.operationalRecordV1Dao().count(),
                deliveryFactCount = database.deliveryFactV1Dao().count(),
                outboundWorkCount = database.outboundWorkV1Dao().count(),
                missionRevisionCount = database.missionRevisionV1Dao().count(),
                aggregateHash = ContentHash(digest.digest().joinToString("") { byte -> "%02x".format(byte) })
            )
        }

    /**
     * Quarantine timestamps come from the injected clock, not system time.
     */
    // Stores the conflicting record under an id derived from the record, both hashes and the reason.
    private suspend fun quarantineRecordConflict(
        recordId: RecordId,
        acceptedHash: ContentHash?,
        observedHash: ContentHash,
        sourceNodeId: NodeId,
        reasonCode: String,
    ) {
        // The quarantine id depends only on the record id, both hashes and the reason. Reporting
        // the same conflict again, from another source node or at another time, therefore yields
        // the same id, and what the insert does with an existing id is up to the DAO.
        database.quarantineDao().insert(
            QuarantinedRecordEntity(
                quarantineId = deterministicQuarantineId(
                    recordId = recordId.value,
                    acceptedHash = acceptedHash?.value,
                    observedHash = observedHash.value,
                    reasonCode = reasonCode,
                ),
                recordId = recordId.value,
                acceptedHash = acceptedHash?.value,
                observedHash = observedHash.value,
                reasonCode = reasonCode,
                sourceNodeId = sourceNodeId.value,
                observedAtEpochMillis = clock.now().value,
                metadataCanonical = SIMPLE_V1_QUARANTINE_METADATA,
            ),
        )
    }
}

private const val MigrationCheckPageSize = 256
