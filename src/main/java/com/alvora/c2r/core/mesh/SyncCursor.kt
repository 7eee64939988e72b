package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.OriginSequence

/** Highest contiguous origin sequence recorded for a sync key. */
data class SyncCursor(
    val key: SyncCursorKey,
    val highestContiguousSequence: OriginSequence,
    val updatedAt: EpochMillis,
) {
    init {
        // Runs on every construction, copy() included, so a zero or negative time can never be
        // stored.
        require(updatedAt.value > 0L) { "sync cursor update time must be positive" }
    }
}
