/*
 * Records a committed mission lifecycle event with its record id, content hash and positive commit
 * time.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionLifecycleEvent
import com.alvora.c2r.core.model.RecordId

data class MissionLifecycleFact internal constructor(
    val event: MissionLifecycleEvent,
    val eventRecordId: RecordId,
    val eventRecordHash: ContentHash,
    val committedAt: EpochMillis,
) {
    init {
        require(committedAt.value > 0) { "mission lifecycle commit time must be positive" }
    }

    /**
     * Unlike data-class equals, this ignores committedAt, so the same event, record id and hash
     * committed at different times still match.
     */
    internal fun hasSameStableIdentity(other: MissionLifecycleFact): Boolean =
        event == other.event &&
            eventRecordId == other.eventRecordId &&
            eventRecordHash == other.eventRecordHash
}
