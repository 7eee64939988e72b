package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState

class RoomSimpleV1OperationalAuthority(
    internal val database: OperationalDatabase,
    internal val clock: Clock,
) : SimpleV1OperationalAuthority {

    private suspend fun acknowledgePendingWork(work: OutboundWork): OutboundAcknowledgementResult {
        // An already acknowledged row counts as a replay only when its stored receipt is the
        // expected one; any other acked row is rejected as not pending.
        if (work.state == OutboundWorkState.ACKED) {
            return if (
                work.acknowledgedReceiptId != null &&
                work.acknowledgedReceiptId == work.expectedAcknowledgementReceiptId
            ) {
                OutboundAcknowledgementResult.Acknowledged(work = work, replay = true)
            } else {
                rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
            }
        }

        if (work.state != OutboundWorkState.PENDING) {
            return rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
        }

        val dao = database.outboundWorkV1Dao()
        // The update applies only while the row is still PENDING, so at most one acknowledgement
        // wins; it returns the number of rows changed.
        val updatedRows = dao.markAcknowledged(
            workId = work.workId.value,
            pendingState = OutboundWorkState.PENDING.wireValue,
            ackedState = OutboundWorkState.ACKED.wireValue,
            expectedAcknowledgementReceiptId = work.expectedAcknowledgementReceiptId.value,
            updatedAtEpochMillis = clock.now().value,
        )

        // A nonzero count means this call made the change, so the row is read back to return the
        // stored timestamp and state.
        if (updatedRows != 0) {
            return OutboundAcknowledgementResult.Acknowledged(
                work = checkNotNull(dao.get(work.workId.value)).toDomain(),
                replay = false,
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
            return OutboundAcknowledgementResult.Acknowledged(work = latestWork, replay = true)
        }

        return rejected(work.workId, OutboundAcknowledgementRejection.WORK_NOT_PENDING)
    }

    private suspend fun markTerminal(
        workId: String,
        state: OutboundWorkState,
        failureCode: String?,
    ): OutboundWork = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        val pending = requireNotNull(dao.get(workId))
        // A second terminal transition throws IllegalArgumentException instead of overwriting the
        // first outcome.
        require(pending.state == OutboundWorkState.PENDING.wireValue) {
            "pending work must be terminal once"
        }
        dao.updateState(
            workId = workId,
            state = state.wireValue,
            failureCode = failureCode,
            updatedAtEpochMillis = clock.now().value,
        )
        requireNotNull(dao.get(workId)).toDomain()
    }

    internal suspend fun insertOrReuseFact(fact: DeliveryFact): FactInsertOutcome {
        val dao = database.deliveryFactV1Dao()
        val insertedRow = dao.insert(fact.toEntity())
        // -1 means the insert was ignored because a row for this receipt already exists.
        return if (insertedRow != -1L) {
            FactInsertOutcome.Inserted(fact)
        } else {
            val existing = checkNotNull(dao.get(fact.receiptId.value)) {
                "delivery fact insert was ignored without an existing row"
            }.toDomain()
            // An existing fact for this receipt with a different identity is reported as a
            // conflict, not a replay.
            if (existing.hasSameIdentityAs(fact)) {
                FactInsertOutcome.Replay(existing)
            } else {
                FactInsertOutcome.Conflict(existing)
            }
        }
    }
}
