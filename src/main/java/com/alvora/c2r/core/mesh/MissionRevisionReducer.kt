/*
 * Folds assignment commits, lifecycle facts, transport observations and destination commits into a
 * MissionRevisionState without mutating it. Each call returns either an accepted state with a
 * disposition, or a rejection that carries the input state as it was given. The entry points check
 * the mission id, then treat an item already held under its key as IDEMPOTENT_REPLAY when
 * identical and as a conflict otherwise, then check bindings and ceilings before copying maps.
 * Lifecycle status is never set directly: commitLifecycle stores the fact and reprojectLifecycle
 * replays every fact of that revision through the projectedTransition allowlist. commitDestination
 * runs commitAssignment first, so a destination commit can create its revision.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ActorId
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionActorRole
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.MissionEventId
import com.alvora.c2r.core.model.MissionLifecycleEvent
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.RecordType
import kotlin.comparisons.compareBy

private const val MAX_MISSION_FAILURE_CODE_LENGTH: Int = 80

private const val MAX_MISSION_TRANSPORT_ID_LENGTH: Int = 160

/**
 * Pure revision reducer. It projects lifecycle status only through an explicit
 * allowlist of transitions.
 *
 * Lifecycle facts, destination facts and transport observations are stored
 * with a fixed ceiling.
 */
class MissionRevisionReducer(
    private val policy: MissionReducerPolicy,
) {
    /**
     * Adds a new revision and makes it the current one. The checks run in order: mission id, exact
     * replay of a held revision number, stale or equal revision, reuse of an assignment record id,
     * an issuedAt earlier than the current one, and a changed victim node or source SOS id.
     * Example: with the current revision at 3, committing an unheld revision 2 fails with
     * STALE_REVISION, while resubmitting revision 3 unchanged is a replay.
     */
    fun commitAssignment(
        state: MissionRevisionState,
        commit: MissionAssignmentCommit,
    ): MissionRevisionReduction {
        val mission = commit.mission
        if (mission.missionId != state.missionId) {
            return rejected(state, MissionRevisionRejection.MISSION_ID_MISMATCH)
        }
        // A revision number that is already held is settled here, before the ordering checks. A
        // matching mission, record id and hash count as a replay. committedAt is not compared, so
        // a resend with a later commit time is still a replay.
        state.revisions[mission.revision]?.let { existing ->
            val replay = existing.mission == mission &&
                existing.assignmentRecordId == commit.assignmentRecordId &&
                existing.assignmentRecordHash == commit.assignmentRecordHash
            return if (replay) {
                MissionRevisionReduction.Accepted(
                    state = state,
                    disposition = MissionRevisionDisposition.IDEMPOTENT_REPLAY,
                )
            } else {
                rejected(state, MissionRevisionRejection.ASSIGNMENT_CONFLICT)
            }
        }
        val current = state.current
        if (current != null && mission.revision < current.mission.revision) {
            return rejected(state, MissionRevisionRejection.STALE_REVISION)
        }
        if (current != null && mission.revision == current.mission.revision) {
            return rejected(state, MissionRevisionRejection.ASSIGNMENT_CONFLICT)
        }
        // One assignment record may back only one revision, so the same record id under a new
        // revision number is refused.
        if (state.revisions.values.any { it.assignmentRecordId == commit.assignmentRecordId }) {
            return rejected(state, MissionRevisionRejection.ASSIGNMENT_RECORD_CONFLICT)
        }
        // Compared only with the current revision: a newer revision must not be issued before it.
        if (current != null && mission.issuedAt < current.mission.issuedAt) {
            return rejected(state, MissionRevisionRejection.ASSIGNMENT_TIME_REGRESSION)
        }
        // A new revision may change other envelope fields, but it must keep the victim node and
        // source SOS id of the current one.
        if (current != null &&
            (
                mission.victimNodeId != current.mission.victimNodeId ||
                    mission.sourceSosId != current.mission.sourceSosId
                )
        ) {
            return rejected(state, MissionRevisionRejection.MISSION_TARGET_CONFLICT)
        }

        val nextRevisions = state.revisions.toMutableMap()
        // The superseded revision is linked forward through supersededByRevision. Its updatedAt never
        // moves backwards, even if committedAt is older.
        current?.let { previous ->
            nextRevisions[previous.mission.revision] = previous.copy(
                supersededByRevision = mission.revision,
                updatedAt = latest(previous.updatedAt, commit.committedAt),
            )
        }
        // The new revision starts at ASSIGNED with no facts. Older revisions stay in the map, so
        // lifecycle facts and transport observations can still target them by number.
        nextRevisions[mission.revision] = initialProjection(commit)
        return MissionRevisionReduction.Accepted(
            state = state.copy(revisions = nextRevisions.toMap()),
            disposition = MissionRevisionDisposition.APPLIED,
        )
    }

    /**
     * Attaches a lifecycle fact to the revision it names and recomputes that revision's status. An
     * event id held by any revision counts as a replay when its stable identity matches, and as
     * EVENT_ID_CONFLICT otherwise. A new fact must name a held revision, pass eventRejection and
     * fit under the per-revision cap. A valid fact that the allowlist does not accept is still
     * stored, as pending, rather than refused.
     */
    fun commitLifecycle(
        state: MissionRevisionState,
        fact: MissionLifecycleFact,
    ): MissionRevisionReduction {
        val event = fact.event
        if (event.missionId != state.missionId) {
            return rejected(state, MissionRevisionRejection.MISSION_ID_MISMATCH)
        }
        // A peer cannot redirect an existing lifecycle proof to another
        // revision. Event identity is resolved by the event ID itself.
        state.revisions.values.firstNotNullOfOrNull { projection ->
            projection.lifecycleFacts[event.eventId]
        }?.let { existing ->
            return if (existing.hasSameStableIdentity(fact)) {
                // The replay returns the obligation built from the stored fact, not from the
                // incoming one.
                MissionRevisionReduction.Accepted(
                    state = state,
                    disposition = MissionRevisionDisposition.IDEMPOTENT_REPLAY,
                    returnObligations = returnObligationFor(existing),
                )
            } else {
                rejected(state, MissionRevisionRejection.EVENT_ID_CONFLICT)
            }
        }
        val projection = state.revisions[event.missionRevision]
            ?: return rejected(state, MissionRevisionRejection.UNKNOWN_REVISION)
        eventRejection(projection, fact)?.let { return rejected(state, it) }
        // Checked after validation, so an invalid fact reports its own reason even when the
        // revision is full.
        if (projection.lifecycleFacts.size >= MAX_LIFECYCLE_FACTS_PER_REVISION) {
            return rejected(state, MissionRevisionRejection.LIFECYCLE_FACT_LIMIT_REACHED)
        }

        val updatedFacts = projection.lifecycleFacts + (event.eventId to fact)
        val updatedProjection = reprojectLifecycle(
            projection.copy(
                lifecycleFacts = updatedFacts,
                updatedAt = latest(projection.updatedAt, fact.committedAt),
            ),
        )
        // Because every fact is replayed, a new fact can join the applied set while the final
        // status stays the same. Example: a revision that is CANCELLED by an event at t=50
        // receives ACCEPTED at t=10. The replay gives ASSIGNED, ACCEPTED, CANCELLED, so the status
        // is unchanged but the new id is applied, and the result is APPLIED. A fact that the
        // allowlist skips gives RECORDED_NO_LIFECYCLE_CHANGE.
        val disposition = when {
            updatedProjection.lifecycleStatus != projection.lifecycleStatus ->
                MissionRevisionDisposition.APPLIED
            event.eventId in updatedProjection.appliedLifecycleEventIds ->
                MissionRevisionDisposition.APPLIED
            else -> MissionRevisionDisposition.RECORDED_NO_LIFECYCLE_CHANGE
        }
        return MissionRevisionReduction.Accepted(
            state = state.copy(
                revisions = state.revisions + (projection.mission.revision to updatedProjection),
            ),
            disposition = disposition,
            returnObligations = returnObligationFor(fact),
        )
    }

    /**
     * Records a transport observation in a state-wide map keyed by its own id, not in a
     * per-revision map. The observation must name a held revision with the same assignment record
     * id and hash, and must not be earlier than that mission's issuedAt. The cap counts
     * observations across all revisions, and the call never changes lifecycle status.
     */
    fun observeTransport(
        state: MissionRevisionState,
        observation: MissionTransportObservation,
    ): MissionRevisionReduction {
        if (observation.missionId != state.missionId) {
            return rejected(state, MissionRevisionRejection.MISSION_ID_MISMATCH)
        }
        // A second observation under the same id is compared with ==, so any field that differs
        // makes it a conflict.
        state.transportObservations[observation.observationId]?.let { existing ->
            return if (existing == observation) {
                MissionRevisionReduction.Accepted(state, MissionRevisionDisposition.IDEMPOTENT_REPLAY)
            } else {
                rejected(state, MissionRevisionRejection.TRANSPORT_OBSERVATION_CONFLICT)
            }
        }
        val projection = state.revisions[observation.missionRevision]
            ?: return rejected(state, MissionRevisionRejection.UNKNOWN_REVISION)
        if (projection.assignmentRecordId != observation.assignmentRecordId ||
            projection.assignmentRecordHash != observation.assignmentRecordHash ||
            observation.observedAt < projection.mission.issuedAt
        ) {
            return rejected(state, MissionRevisionRejection.TRANSPORT_BINDING_MISMATCH)
        }
        if (state.transportObservations.size >= MAX_TRANSPORT_OBSERVATIONS) {
            return rejected(
                state = state,
                reason = MissionRevisionRejection.TRANSPORT_OBSERVATION_LIMIT_REACHED,
            )
        }
        return MissionRevisionReduction.Accepted(
            state = state.copy(
                transportObservations = state.transportObservations + (observation.observationId to observation),
            ),
            disposition = MissionRevisionDisposition.APPLIED,
        )
    }

    /**
     * Checks the destination fact against the mail item and the mission first, then commits the
     * assignment, then attaches the fact. Every rejection returns the original state, including
     * the rejections raised after commitAssignment accepted. A refused destination therefore never
     * leaves a newly created revision behind.
     */
    fun commitDestination(
        state: MissionRevisionState,
        commit: MissionDestinationCommit,
    ): MissionDestinationCommitOutcome {
        destinationRejection(state, commit)?.let { reason ->
            return MissionDestinationCommitOutcome.Rejected(state, reason)
        }
        // First commit the assignment revision through the same rules as
        // commitAssignment, then attach the destination fact to that revision.
        return when (val assignmentReduction = commitAssignment(
            state,
            MissionAssignmentCommit(
                mission = commit.mission,
                assignmentRecordId = commit.mailItem.recordId,
                assignmentRecordHash = commit.mailItem.recordHash,
                committedAt = commit.committedAt,
            ),
        )) {
            is MissionRevisionReduction.Accepted -> {
                val assignedState = assignmentReduction.state
                // An accepted commitAssignment has either replayed or inserted this revision, so
                // the lookup cannot be null.
                val projection = checkNotNull(assignedState.revisions[commit.mission.revision])
                val existing = projection.destinationFacts[commit.destinationFact.factId]
                // The same fact id with a different fact is refused, while the identical fact
                // again adds nothing.
                if (existing != null && existing != commit.destinationFact) {
                    return MissionDestinationCommitOutcome.Rejected(
                        state,
                        MissionRevisionRejection.DESTINATION_FACT_CONFLICT,
                    )
                }
                if (existing == null &&
                    projection.destinationFacts.size >= MAX_DESTINATION_FACTS_PER_REVISION
                ) {
                    return MissionDestinationCommitOutcome.Rejected(
                        state,
                        MissionRevisionRejection.DESTINATION_FACT_LIMIT_REACHED,
                    )
                }
                val updatedState = if (existing == null) {
                    val updatedProjection = projection.copy(
                        destinationFacts = projection.destinationFacts +
                            (commit.destinationFact.factId to commit.destinationFact),
                        updatedAt = latest(projection.updatedAt, commit.committedAt),
                    )
                    assignedState.copy(
                        revisions = assignedState.revisions +
                            (commit.mission.revision to updatedProjection),
                    )
                } else {
                    assignedState
                }
                MissionDestinationCommitOutcome.Accepted(
                    state = updatedState,
                    disposition = if (
                        assignmentReduction.disposition ==
                        MissionRevisionDisposition.IDEMPOTENT_REPLAY &&
                        existing != null
                    ) {
                        MissionDestinationCommitDisposition.IDEMPOTENT_REPLAY
                    } else {
                        MissionDestinationCommitDisposition.COMMITTED
                    },
                    returnObligations = listOf(
                        MissionReturnObligation.DestinationStored(commit.destinationFact),
                    ),
                )
            }
            is MissionRevisionReduction.Rejected ->
                MissionDestinationCommitOutcome.Rejected(state, assignmentReduction.reason)
        }
    }

    /**
     * Returns the first failing rule, in this order. The mail item must be a MISSION record for
     * this mission and revision. The fact must point at the same item, record and hash. The item's
     * final destination must be a node equal both to the assigned rescuer and to the fact's
     * destination. observedAt must be neither before issue or item creation nor too far past
     * committedAt.
     */
    private fun destinationRejection(
        state: MissionRevisionState,
        commit: MissionDestinationCommit,
    ): MissionRevisionRejection? {
        val item = commit.mailItem
        val mission = commit.mission
        val fact = commit.destinationFact
        if (mission.missionId != state.missionId) return MissionRevisionRejection.MISSION_ID_MISMATCH
        if (item.recordType != RecordType.MISSION) {
            return MissionRevisionRejection.DESTINATION_ITEM_NOT_MISSION
        }
        if (item.missionId != mission.missionId || item.missionRevision != mission.revision) {
            return MissionRevisionRejection.DESTINATION_ITEM_MISMATCH
        }
        if (fact.itemId != item.itemId || fact.recordId != item.recordId) {
            return MissionRevisionRejection.DESTINATION_RECORD_MISMATCH
        }
        if (fact.recordHash != item.recordHash) {
            return MissionRevisionRejection.DESTINATION_RECORD_HASH_MISMATCH
        }
        // A final destination that is not a Node gives null here, and that always ends in
        // WRONG_DESTINATION below, because assignedRescuerNodeId is not nullable.
        val actualDestination = (item.finalDestination as? MailboxFinalDestination.Node)?.nodeId
        if (actualDestination != mission.assignedRescuerNodeId ||
            fact.destinationNodeId != actualDestination
        ) {
            return MissionRevisionRejection.WRONG_DESTINATION
        }
        if (fact.observedAt < mission.issuedAt || fact.observedAt < item.createdAt) {
            return MissionRevisionRejection.DESTINATION_FACT_PRECEDES_ASSIGNMENT
        }
        if (isTooFarInFuture(fact.observedAt, commit.committedAt)) {
            return MissionRevisionRejection.EVENT_TOO_FAR_IN_FUTURE
        }
        return null
    }

    /**
     * Returns the first rule that a lifecycle fact breaks against the revision it targets, or null
     * when the fact is admissible.
     */
    private fun eventRejection(
        projection: MissionRevisionProjection,
        fact: MissionLifecycleFact,
    ): MissionRevisionRejection? {
        val mission = projection.mission
        val event = fact.event
        // The event's own revision and assignment id must both match the projection it was routed
        // to.
        if (
            event.missionRevision != mission.revision ||
            event.assignmentId != mission.assignmentId
        ) {
            return MissionRevisionRejection.EVENT_ASSIGNMENT_MISMATCH
        }
        if (event.occurredAt < mission.issuedAt) {
            return MissionRevisionRejection.EVENT_PRECEDES_ASSIGNMENT
        }
        if (isTooFarInFuture(event.occurredAt, fact.committedAt)) {
            return MissionRevisionRejection.EVENT_TOO_FAR_IN_FUTURE
        }
        if (!isAuthorized(mission, event)) {
            return MissionRevisionRejection.ACTOR_NOT_AUTHORIZED
        }
        // CONTACT_CONFIRMED and COMPLETED need manualConfirmation to be set, and the other
        // statuses ignore the flag.
        if (
            event.status == MissionLifecycleStatus.CONTACT_CONFIRMED ||
            event.status == MissionLifecycleStatus.COMPLETED
        ) {
            if (!event.manualConfirmation) {
                return MissionRevisionRejection.MANUAL_CONFIRMATION_REQUIRED
            }
        }
        // An EXPIRED event must not be earlier than expiresAt, so one dated exactly at the
        // deadline passes.
        if (event.status == MissionLifecycleStatus.EXPIRED && event.occurredAt < mission.expiresAt) {
            return MissionRevisionRejection.EXPIRY_PRECEDES_DEADLINE
        }
        return null
    }

    /**
     * Each status has a fixed role and actor, and both must match. ASSIGNED and CANCELLED come
     * only from the policy's command centre actor. Rescuer progress and decline come only from the
     * actor whose id equals the assigned rescuer node id. EXPIRED comes from either the policy's
     * system actor or its command centre actor.
     */
    private fun isAuthorized(
        mission: MissionEnvelope,
        event: MissionLifecycleEvent,
    ): Boolean = when (event.status) {
        MissionLifecycleStatus.ASSIGNED,
        MissionLifecycleStatus.CANCELLED,
        -> event.actorRole == MissionActorRole.COMMAND_CENTER &&
            event.actorId == policy.commandCenterActorId
        MissionLifecycleStatus.ACCEPTED,
        MissionLifecycleStatus.DECLINED,
        MissionLifecycleStatus.EN_ROUTE,
        MissionLifecycleStatus.ARRIVED_AREA,
        MissionLifecycleStatus.CONTACT_CONFIRMED,
        MissionLifecycleStatus.COMPLETED,
        -> event.actorRole == MissionActorRole.ASSIGNED_RESCUER &&
            event.actorId == ActorId(mission.assignedRescuerNodeId.value)
        MissionLifecycleStatus.EXPIRED -> (
            event.actorRole == MissionActorRole.SYSTEM &&
                event.actorId == policy.systemActorId
            ) || (
            event.actorRole == MissionActorRole.COMMAND_CENTER &&
                event.actorId == policy.commandCenterActorId
            )
    }

    /**
     * Only time ahead of committedAt counts, and a gap exactly equal to maximumFutureSkew still
     * passes. Example: with committedAt 1000 and a skew of 500, an occurredAt of 1500 is accepted
     * and 1501 is rejected. Any occurredAt in the past passes this check.
     */
    private fun isTooFarInFuture(occurredAt: EpochMillis, committedAt: EpochMillis): Boolean =
        occurredAt > committedAt &&
            occurredAt.value - committedAt.value > policy.maximumFutureSkew.value

    /**
     * Recomputes the status from ASSIGNED on every call, so the result depends on the set of facts
     * and not on the order in which they arrived. Facts are sorted by occurredAt, then by
     * lifecycleOrder, then by event id. Each fact that the allowlist accepts advances the status
     * and is marked applied. Every other fact stays pending.
     */
    private fun reprojectLifecycle(
        projection: MissionRevisionProjection,
    ): MissionRevisionProjection {
        var status = MissionLifecycleStatus.ASSIGNED
        val applied = linkedSetOf<MissionEventId>()
        // Example: ACCEPTED and EN_ROUTE at the same millisecond sort with ACCEPTED first, so both
        // apply instead of EN_ROUTE being skipped.
        val orderedFacts = projection.lifecycleFacts.values.sortedWith(
            compareBy(
                { it.event.occurredAt.value },
                { lifecycleOrder(it.event.status) },
                { it.event.eventId.value },
            ),
        )
        for (fact in orderedFacts) {
            // Once the status is terminal, the remaining facts stay pending even if they would
            // otherwise fit.
            if (status.isTerminal) break
            val next = projectedTransition(status, fact.event.status) ?: continue
            status = next
            applied += fact.event.eventId
        }
        return projection.copy(
            lifecycleStatus = status,
            appliedLifecycleEventIds = applied.toSet(),
            pendingLifecycleEventIds = projection.lifecycleFacts.keys - applied,
        )
    }

    /**
     * Returns the status reached by applying an event status to the current one, or null when the
     * allowlist forbids the step. CANCELLED and EXPIRED are taken whatever the current status is.
     * COMPLETED may skip ahead from ACCEPTED, EN_ROUTE or ARRIVED_AREA as well as follow
     * CONTACT_CONFIRMED. Each other step needs its single predecessor.
     */
    private fun projectedTransition(
        current: MissionLifecycleStatus,
        event: MissionLifecycleStatus,
    ): MissionLifecycleStatus? = when (event) {
        // Keeps the status at ASSIGNED, so the fact is applied without moving the status.
        MissionLifecycleStatus.ASSIGNED -> current.takeIf { it == MissionLifecycleStatus.ASSIGNED }
        MissionLifecycleStatus.CANCELLED,
        MissionLifecycleStatus.EXPIRED,
        -> event
        MissionLifecycleStatus.ACCEPTED ->
            event.takeIf { current == MissionLifecycleStatus.ASSIGNED }
        MissionLifecycleStatus.DECLINED ->
            event.takeIf { current == MissionLifecycleStatus.ASSIGNED }
        MissionLifecycleStatus.EN_ROUTE ->
            event.takeIf { current == MissionLifecycleStatus.ACCEPTED }
        MissionLifecycleStatus.ARRIVED_AREA ->
            event.takeIf { current == MissionLifecycleStatus.EN_ROUTE }
        MissionLifecycleStatus.CONTACT_CONFIRMED ->
            event.takeIf { current == MissionLifecycleStatus.ARRIVED_AREA }
        MissionLifecycleStatus.COMPLETED ->
            event.takeIf {
                current == MissionLifecycleStatus.ACCEPTED ||
                    current == MissionLifecycleStatus.EN_ROUTE ||
                    current == MissionLifecycleStatus.ARRIVED_AREA ||
                    current == MissionLifecycleStatus.CONTACT_CONFIRMED
            }
    }

    /**
     * Used only as a tiebreak for facts with equal occurredAt. The progress statuses sort in their
     * natural order, ahead of CANCELLED, DECLINED and EXPIRED, so at the same millisecond
     * COMPLETED is replayed before CANCELLED.
     */
    private fun lifecycleOrder(status: MissionLifecycleStatus): Int = when (status) {
        MissionLifecycleStatus.ASSIGNED -> 0
        MissionLifecycleStatus.ACCEPTED -> 1
        MissionLifecycleStatus.EN_ROUTE -> 2
        MissionLifecycleStatus.ARRIVED_AREA -> 3
        MissionLifecycleStatus.CONTACT_CONFIRMED -> 4
        MissionLifecycleStatus.COMPLETED -> 5
        MissionLifecycleStatus.CANCELLED -> 6
        MissionLifecycleStatus.DECLINED -> 7
        MissionLifecycleStatus.EXPIRED -> 8
    }

    /**
     * Builds the starting projection for a newly accepted assignment: status ASSIGNED, no facts,
     * not superseded, and updatedAt equal to the commit time.
     */
    private fun initialProjection(
        commit: MissionAssignmentCommit,
    ): MissionRevisionProjection = MissionRevisionProjection(
        mission = commit.mission,
        assignmentRecordId = commit.assignmentRecordId,
        assignmentRecordHash = commit.assignmentRecordHash,
        assignmentCommittedAt = commit.committedAt,
        lifecycleStatus = MissionLifecycleStatus.ASSIGNED,
        lifecycleFacts = emptyMap(),
        appliedLifecycleEventIds = emptySet(),
        pendingLifecycleEventIds = emptySet(),
        destinationFacts = emptyMap(),
        supersededByRevision = null,
        updatedAt = commit.committedAt,
    )

    /**
     * An ASSIGNED fact produces no obligation, and any other status yields one LifecycleEvent
     * obligation that carries the fact.
     */
    private fun returnObligationFor(
        fact: MissionLifecycleFact,
    ): List<MissionReturnObligation> =
        if (fact.event.status == MissionLifecycleStatus.ASSIGNED) {
            emptyList()
        } else {
            listOf(MissionReturnObligation.LifecycleEvent(fact))
        }

    private fun rejected(
        state: MissionRevisionState,
        reason: MissionRevisionRejection,
    ): MissionRevisionReduction = MissionRevisionReduction.Rejected(
        state = state,
        reason = reason,
    )

    /**
     * Keeps the later of the two times, and a tie keeps current, so updatedAt never moves
     * backwards.
     */
    private fun latest(current: EpochMillis, candidate: EpochMillis): EpochMillis =
        if (candidate > current) candidate else current

    /**
     * Lifecycle and destination facts are capped per revision, and transport observations are
     * capped across the whole state. Each cap is checked only before a new entry is inserted, so a
     * full map still accepts replays.
     */
    companion object {
        const val MAX_LIFECYCLE_FACTS_PER_REVISION: Int = 256

        const val MAX_DESTINATION_FACTS_PER_REVISION: Int = 16

        const val MAX_TRANSPORT_OBSERVATIONS: Int = 256
    }
}
