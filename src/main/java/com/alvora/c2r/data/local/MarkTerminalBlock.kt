/*
 * Moves outbound work to CANCELLED or EXPIRED with a failure code, and returns the row re-read
 * after the update, or null when no work has that id.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState

internal suspend fun markTerminalBlock(
    state: OutboundWorkState,
    authority: RoomSimpleV1OperationalAuthority,
    workId: String,
    failureCode: String,
): OutboundWork? {
    // Any other state throws IllegalArgumentException before the database is touched.
    require(state == OutboundWorkState.CANCELLED || state == OutboundWorkState.EXPIRED) {
        "only cancellation or expiry is a terminal failure transition"
    }
    val dao = authority.database.outboundWorkV1Dao()
    val before = dao.get(workId)?.toDomain() ?: return null
    val updated = before.copy(state = state, lastFailureCode = failureCode)
    // The result is read back rather than built here, so it matches what the database holds.
    dao.markTerminal(
        workId = workId,
        pendingStateCode = OutboundWorkState.PENDING.wireValue,
        terminalStateCode = state.wireValue,
        failureCode = failureCode,
    )
    return dao.get(workId)?.toDomain()
}
