/*
 * Holds one assignment revision of a mission together with the lifecycle and destination facts
 * attached to it, and checks its own consistency when it is built. The init block rejects any
 * instance in which a fact map key differs from its event id, in which an applied or pending id
 * names a fact it does not hold, in which the applied and pending sets overlap, or in which
 * supersededByRevision is not higher than its own revision. The derived properties read the stored
 * status and destination facts and keep no extra state.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.MissionEventId
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.RecordId

/** Mission facts retained behind an immutable assignment revision. */
public data class MissionRevisionProjection(
    val mission: MissionEnvelope,
    val assignmentRecordId: RecordId,
    val assignmentRecordHash: ContentHash,
    val assignmentCommittedAt: EpochMillis,
    val lifecycleStatus: MissionLifecycleStatus,
    val lifecycleFacts: Map<MissionEventId, MissionLifecycleFact>,
    val appliedLifecycleEventIds: Set<MissionEventId>,
    val pendingLifecycleEventIds: Set<MissionEventId>,
    val destinationFacts: Map<MailboxFactId, MailboxDestinationStoredFact>,
    val supersededByRevision: Int?,
    val updatedAt: EpochMillis,
) {
    init {
        require(mission.revision > 0) { "mission projection revision must be positive" }
        // A key whose fact carries a different event id fails here, so a lookup by event id finds
        // the fact for that same event.
        require(lifecycleFacts.keys.all { lifecycleFacts[it]?.event?.eventId == it }) {
            "mission lifecycle fact map keys must match event ids"
        }
        require(appliedLifecycleEventIds.all { it in lifecycleFacts }) {
            "applied lifecycle ids must identify retained facts"
        }
        require(pendingLifecycleEventIds.all { it in lifecycleFacts }) {
            "pending lifecycle ids must identify retained facts"
        }
        require(appliedLifecycleEventIds.intersect(pendingLifecycleEventIds).isEmpty()) {
            "mission lifecycle facts cannot be both applied and pending"
        }
        supersededByRevision?.let {
            require(it > mission.revision) { "a mission revision may only be superseded by a higher revision" }
        }
    }

    /** Earliest time at which any destination mailbox reported the mission as stored. */
    val destinationStoredAt: EpochMillis?
        get() = destinationFacts.values.minOfOrNull { it.observedAt.value }?.let { EpochMillis(it) }

    val isTerminal: Boolean
        get() = lifecycleStatus.isTerminal

    /**
     * This is true once at least one destination mailbox fact is held, which is exactly when
     * destinationStoredAt is non-null.
     */
    val isDestinationCommitted: Boolean
        get() = destinationFacts.isNotEmpty()
}
