/*
 * Tracks how much DATA one pair session with a single peer has used, and decides whether the next
 * record fits within the PairSessionCaps limits. It applies those limits both to the whole session
 * and to the same-peer piggyback portion. A state is created with start() and advanced with
 * admit(). On acceptance, admit() returns a new copy and leaves the receiver unchanged, so callers
 * must keep the returned state for the next call. Piggyback counters are a subset of the data
 * counters, and the piggyback window opens at the first piggyback record.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class PairSessionBudgetState private constructor(
    val peerNodeId: NodeId,
    val startedAt: EpochMillis,
    val dataRecords: Int,
    val dataBytes: Int,
    val piggybackStartedAt: EpochMillis?,
    val piggybackRecords: Int,
    val piggybackBytes: Int,
) {
    /**
     * Every instance keeps counts within the caps, piggyback usage no greater than total usage,
     * and a piggyback start time exactly when a piggyback record has been counted.
     */
    init {
        require(dataRecords in 0..PairSessionCaps.MAX_DATA_RECORDS)
        require(dataBytes in 0..PairSessionCaps.MAX_DATA_BYTES)
        require(piggybackRecords in 0..PairSessionCaps.MAX_PIGGYBACK_RECORDS)
        require(piggybackBytes in 0..PairSessionCaps.MAX_PIGGYBACK_BYTES)
        require(piggybackRecords <= dataRecords)
        require(piggybackBytes <= dataBytes)
        require((piggybackStartedAt == null) == (piggybackRecords == 0)) {
            "piggyback start and usage must appear together"
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: peer, clock, session time,
     * record count, bytes, then piggyback time, records and bytes.
     */
    fun admit(
        peerNodeId: NodeId,
        canonicalDataBytes: Int,
        kind: SessionTransferKind,
        at: EpochMillis,
    ): SessionBudgetAdmission {
        require(canonicalDataBytes > 0) { "DATA size must be positive" }
        if (peerNodeId != this.peerNodeId) {
            return SessionBudgetAdmission.Rejected(SessionBudgetRejection.PEER_MISMATCH)
        }
        // An at equal to startedAt passes; only an earlier time is refused.
        if (at < startedAt) {
            return SessionBudgetAdmission.Rejected(
                SessionBudgetRejection.CLOCK_MOVED_BACKWARDS,
            )
        }
        // The limit is exclusive: a record at startedAt + 7999 ms passes, and one at startedAt +
        // 8000 ms is rejected.
        if (at.value - startedAt.value >= PairSessionCaps.MAX_ACTIVE_MILLIS) {
            return SessionBudgetAdmission.Rejected(
                SessionBudgetRejection.SESSION_TIME_LIMIT,
            )
        }
        if (dataRecords >= PairSessionCaps.MAX_DATA_RECORDS) {
            return SessionBudgetAdmission.Rejected(
                SessionBudgetRejection.SESSION_RECORD_LIMIT,
            )
        }
        // Comparing against the remaining room avoids adding to dataBytes. For example, with
        // 250000 bytes used, 12144 of 262144 remain, so a record larger than 12144 bytes is
        // rejected.
        if (canonicalDataBytes > PairSessionCaps.MAX_DATA_BYTES - dataBytes) {
            return SessionBudgetAdmission.Rejected(
                SessionBudgetRejection.SESSION_BYTE_LIMIT,
            )
        }
        // The first piggyback record uses its own time as the window start. SELECTED_LAYER records
        // leave the window as it was.
        val nextPiggybackStartedAt = when (kind) {
            SessionTransferKind.SELECTED_LAYER -> piggybackStartedAt
            SessionTransferKind.SAME_PEER_PIGGYBACK -> piggybackStartedAt ?: at
        }
        if (kind == SessionTransferKind.SAME_PEER_PIGGYBACK) {
            // This cannot be null for a piggyback record, because of the elvis just above.
            val start = requireNotNull(nextPiggybackStartedAt)
            // For the first piggyback record, start equals at, so the elapsed time is 0 and this
            // check passes.
            if (at.value - start.value >= PairSessionCaps.MAX_PIGGYBACK_MILLIS) {
                return SessionBudgetAdmission.Rejected(
                    SessionBudgetRejection.PIGGYBACK_TIME_LIMIT,
                )
            }
            if (piggybackRecords >= PairSessionCaps.MAX_PIGGYBACK_RECORDS) {
                return SessionBudgetAdmission.Rejected(
                    SessionBudgetRejection.PIGGYBACK_RECORD_LIMIT,
                )
            }
            if (canonicalDataBytes > PairSessionCaps.MAX_PIGGYBACK_BYTES - piggybackBytes) {
                return SessionBudgetAdmission.Rejected(
                    SessionBudgetRejection.PIGGYBACK_BYTE_LIMIT,
                )
            }
        }
        // Totals grow for every kind, but piggyback counters grow only for SAME_PEER_PIGGYBACK,
        // which keeps them within the totals as init requires.
        return SessionBudgetAdmission.Accepted(
            copy(
                dataRecords = dataRecords + 1,
                dataBytes = dataBytes + canonicalDataBytes,
                piggybackStartedAt = nextPiggybackStartedAt,
                piggybackRecords = piggybackRecords + if (
                    kind == SessionTransferKind.SAME_PEER_PIGGYBACK
                ) 1 else 0,
                piggybackBytes = piggybackBytes + if (
                    kind == SessionTransferKind.SAME_PEER_PIGGYBACK
                ) {
                    canonicalDataBytes
                } else {
                    0
                },
            ),
        )
    }

    companion object {
        /**
         * Opens a fresh session at the given time with all counters at zero and no piggyback
         * window.
         */
        fun start(peerNodeId: NodeId, at: EpochMillis): PairSessionBudgetState =
            PairSessionBudgetState(
                peerNodeId,
                at,
                dataRecords = 0,
                dataBytes = 0,
                piggybackStartedAt = null,
                piggybackRecords = 0,
                piggybackBytes = 0,
            )
    }
}
