package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState

internal class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : SimpleV1OperationalAuthority {
    override suspend fun readyOutboundWork(now: Long, limit: Int): List<OutboundWork> {
        // Checked before any query, so 0 or 1001 throws IllegalArgumentException without touching
        // the database.
        require(limit in 1..1_000) { "outbound work limit must be in 1..1000" }
        return database.outboundWorkV1Dao()
            .readyPending(OutboundWorkState.PENDING.wireValue, now, limit)
            .map { it.toDomain() }
    }

    override suspend fun recordOutboundAttempt(workId: String): OutboundWork? = database.withTransaction {
        // The timestamp is taken inside the transaction, just before the update that stores it.
        val attemptedAt = clock.now()
        val dao = database.outboundWorkV1Dao()
        dao.recordAttempt(workId, OutboundWorkState.PENDING.wireValue, attemptedAt)
        // Read back in the same transaction so the caller sees the stored result; null when no row
        // has this id.
        dao.get(workId)?.toDomain()
    }

    override suspend fun scheduleOutboundRetry(
        workId: String,
        expectedAttemptCount: Int,
        nextEligibleAt: Long,
        failureCode: String,
    ): OutboundWork? = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        // An unknown id returns null rather than throwing; only an existing row is checked against
        // the rules below.
        val current = dao.get(workId)?.toDomain() ?: return@withTransaction null
        require(current.state == OutboundWorkState.PENDING) { "retry requires pending work" }
        // A mismatch means another attempt was recorded after the caller read this work; the
        // thrown exception rolls back the whole transaction, so nothing is written.
        require(current.attemptCount == expectedAttemptCount) { "retry attempt count changed" }
        require(current.terminalReceiptId == null) { "retry requires no terminal receipt" }
        // Must be strictly later: passing the stored nextEligibleAt unchanged is rejected, not
        // treated as a no-op.
        require(nextEligibleAt > current.nextEligibleAt) { "retry eligibility must advance" }
        dao.retryPending(workId, OutboundWorkState.PENDING.wireValue, nextEligibleAt, expectedAttemptCount, failureCode)
        dao.get(workId)?.toDomain()
    }

    override suspend fun rebindPendingWork(rebind: OutboundWorkRebind): OutboundWork? = database.withTransaction {
        val dao = database.outboundWorkV1Dao()
        val current = dao.get(rebind.workId)?.toDomain() ?: return@withTransaction null
        // The copied value is not used; the stored row is updated through the DAO below.
        current.copy(
            expectedAcknowledgementReceiptId = rebind.expectedAcknowledgementReceiptId,
            nextHop = rebind.nextHop,
            messageLayer = rebind.messageLayer,
            urgency = rebind.urgency,
            routeRevision = rebind.routeRevision,
            hopCount = rebind.hopCount,
            nextEligibleAt = rebind.nextEligibleAt,
            failureCode = null,
        )
        // The next hop is stored as two columns, type and node id.
        val nextHop = rebind.nextHop.databasePair()
        dao.rebindPending(
            workId = rebind.workId,
            state = OutboundWorkState.PENDING.wireValue,
            nextHopType = nextHop.first,
            nextHopNodeId = nextHop.second,
            expectedAcknowledgementId = rebind.expectedAcknowledgementReceiptId,
            messageLayer = rebind.messageLayer.wireValue,
            urgency = rebind.urgency,
            routeRevision = rebind.routeRevision,
            hopCount = rebind.hopCount,
            nextEligibleAt = rebind.nextEligibleAt,
        )
        dao.get(rebind.workId)?.toDomain()
    }

    override suspend fun cancelPendingWork(workId: String, failureCode: String): OutboundWork? =
        markTerminal(workId, OutboundWorkState.CANCELLED, failureCode)

    override suspend fun expirePendingWork(workId: String, failureCode: String): OutboundWork? =
        markTerminal(workId, OutboundWorkState.EXPIRED, failureCode)
}
