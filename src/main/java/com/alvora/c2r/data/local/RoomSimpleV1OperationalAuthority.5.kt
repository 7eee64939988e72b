package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.OutboundSubject

// Room-backed operational authority. Inbound fact commits and acknowledgements of outbound work
// each run inside a database transaction.
@Suppress("TooManyFunctions")
class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {
    override suspend fun commitInboundFact(fact: DeliveryFact): InboundFactCommitResult =
        database.withTransaction {
            // A null hash means the record is unknown here; facts are accepted only for known
            // records whose content hash matches.
            val parentHash = database.operationalRecordV1Dao().contentHash(fact.recordId.value)
                ?: return@withTransaction InboundFactCommitResult.Rejected(
                    proposed = fact,
                    rejection = FactCommitRejection.UNKNOWN_RECORD,
                )
            if (parentHash != fact.contentHash.value) {
                return@withTransaction InboundFactCommitResult.Rejected(
                    proposed = fact,
                    rejection = FactCommitRejection.RECORD_HASH_MISMATCH,
                )
            }
            // A replay of an already stored fact still counts as committed, with replayed set, so
            // a retry gets the same confirmation back.
            when (val outcome = insertOrReuseFact(fact)) {
                is FactInsertOutcome.Inserted,
                is FactInsertOutcome.Replay,
                -> InboundFactCommitResult.Committed(
                    fact = outcome.fact,
                    confirmation = outcome.fact.confirmation(),
                    replayed = outcome is FactInsertOutcome.Replay,
                )

                is FactInsertOutcome.Conflict -> InboundFactCommitResult.Rejected(
                    proposed = fact,
                    rejection = FactCommitRejection.RECEIPT_ID_CONFLICT,
                )
            }
        }

    override suspend fun commitInboundFact(request: ReceiverFactCommitRequest): InboundFactCommitResult {
        // Validation runs before the transaction opens, so an invalid request fails without
        // touching the database.
        request.requireValid()
        return database.withTransaction { commitInboundFactRequest(request, this@RoomSimpleV1OperationalAuthority) }
    }

    override suspend fun acknowledgeRecordWork(
        workId: String,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult =
        database.withTransaction {
            val work = database.outboundWorkV1Dao().get(workId)?.toDomain()
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.WORK_NOT_FOUND)
            val subject = work.subject as? OutboundSubject.Record
                ?: return@withTransaction rejected(
                    workId = workId,
                    rejection = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                )
            // The work must expect exactly this receipt, and for this record; either alone could
            // match a different delivery.
            if (work.expectedAcknowledgementReceiptId != fact.receiptId || subject.recordId != fact.recordId) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }

            val recordHash = database.operationalRecordV1Dao().contentHash(fact.recordId.value)
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.UNKNOWN_RECORD)
            if (recordHash != fact.contentHash.value) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECORD_HASH_MISMATCH)
            }
            // Inserted and Replay both let the acknowledgement through, so repeating it with the
            // same fact is accepted. A receipt id already bound to a different fact is reported as
            // a receipt mismatch.
            if (insertOrReuseFact(fact) is FactInsertOutcome.Conflict) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }
            // Work is marked acknowledged only after every check passes, in the same transaction
            // as the fact insert.
            acknowledgePendingWork(work)
        }

    override suspend fun acknowledgeFactWork(
        workId: String,
        confirmation: DeliveryFactCommitConfirmation,
    ): OutboundAcknowledgementResult =
        database.withTransaction {
            val work = database.outboundWorkV1Dao().get(workId)?.toDomain()
                ?: return@withTransaction rejected(workId, OutboundAcknowledgementRejection.WORK_NOT_FOUND)
            val subject = work.subject as? OutboundSubject.Fact
                ?: return@withTransaction rejected(
                    workId = workId,
                    rejection = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                )
            if (work.expectedAcknowledgementReceiptId != confirmation.receiptId ||
                subject.receiptId != confirmation.receiptId
            ) {
                return@withTransaction rejected(workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH)
            }
            // The fact must already be committed locally before its outbound work can be
            // acknowledged.
            val stored = database.deliveryFactV1Dao().get(confirmation.receiptId.value)?.toDomain()
            // A null stored fact fails the first check too, so this branch covers both a fact that
            // was never committed and one whose record or hash differs.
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

}
