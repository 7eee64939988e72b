/*
 * Schedules a retry after a failed outbound attempt by setting a later eligibility time and a
 * failure code, then returns the work re-read from the database, or null when no work has that id.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState

internal suspend fun scheduleOutboundRetryBlock(
    expectedAttemptCount: Int,
    nextEligibleAt: EpochMillis,
    authority: RoomSimpleV1OperationalAuthority,
    workId: String,
    failureCode: String,
): OutboundWork? {
    require(expectedAttemptCount > 0) { "retry must reference a completed outbound attempt" }
    // Example: with the clock at 1000, a nextEligibleAt of 1000 passes and 999 throws
    // IllegalArgumentException.
    require(nextEligibleAt >= authority.clock.now()) { "retry eligibility cannot be scheduled in the past" }
    val dao = authority.database.outboundWorkV1Dao()
    val before = dao.get(workId)?.toDomain() ?: return null
    val updated = before.copy(nextEligibleAt = nextEligibleAt, lastFailureCode = failureCode)
    // The expected attempt count and the pending state code go to the DAO along with the new
    // values.
    dao.scheduleRetry(
        workId = workId,
        pendingStateCode = OutboundWorkState.PENDING.wireValue,
        expectedAttemptCount = expectedAttemptCount,
        nextEligibleAtEpochMillis = nextEligibleAt.value,
        failureCode = failureCode,
    )
    return dao.get(workId)?.toDomain()
}
