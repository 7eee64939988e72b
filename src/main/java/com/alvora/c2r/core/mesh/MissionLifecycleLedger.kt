/*
 * Records the lifecycle events of one mission assignment revision and enforces a fixed transition
 * order and which actor may cause each status. append checks in this order: the event belongs to
 * the mission, its id is not a replay, its time is within the future-skew bound, the mission is
 * not terminal, and time has not gone backwards. It then validates the transition and authority.
 * Only after every check passes does it update current, lastEventAt, events and eventById
 * together, so a rejected event leaves the ledger unchanged. Every public method is synchronized
 * on the instance, so reads never see a half-applied append.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ActorId
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionActorRole
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.MissionEventId
import com.alvora.c2r.core.model.MissionLifecycleEvent
import com.alvora.c2r.core.model.MissionLifecycleStatus

/**
 * maximumFutureSkew is compared against the raw difference of two EpochMillis values, so it is in
 * the same milliseconds unit.
 */
internal class MissionLifecycleLedger(
    private val mission: MissionEnvelope,
    private val commandCenterActorId: ActorId,
    private val systemActorId: ActorId,
    private val maximumFutureSkew: Long,
) {
    /**
     * Null means no ASSIGNED event has been accepted yet; transition errors show this state as
     * "unassigned".
     */
    private var current: MissionLifecycleStatus? = null
    /**
     * Kept separately from events so the ordering check in append does not need to read the list.
     */
    private var lastEventAt: EpochMillis? = null
    private val events = mutableListOf<MissionLifecycleEvent>()
    /**
     * Lets a repeated event id be resolved as a replay or a conflict without scanning events.
     */
    private val eventById = mutableMapOf<MissionEventId, MissionLifecycleEvent>()

    @Synchronized
    fun append(event: MissionLifecycleEvent, acceptedAt: EpochMillis): MissionEventAppendResult {
        // This raises IllegalArgumentException, not MissionEventRejectedException, so callers
        // catching only the latter will not see it.
        require(acceptedAt.value > 0L) { "event acceptance time must be positive" }
        requireBelongsToMission(event)

        // The replay check runs before the skew, terminal and ordering checks, so resending an
        // already accepted event still returns IDEMPOTENT_REPLAY after the mission has ended. A
        // same-id event with different content always throws.
        eventById[event.eventId]?.let { existing ->
            if (existing != event) {
                throw MissionEventRejectedException("duplicate mission event id has conflicting content")
            }
            return MissionEventAppendResult.IDEMPOTENT_REPLAY
        }

        // Only future times are bounded, and the limit is inclusive: with acceptedAt 1000 and skew
        // 500, occurredAt 1500 passes and 1501 is rejected.
        if (event.occurredAt > acceptedAt &&
            event.occurredAt.value - acceptedAt.value > maximumFutureSkew
        ) {
            throw MissionEventRejectedException("mission event exceeds accepted future clock skew")
        }
        if (current?.isTerminal == true) {
            throw MissionEventRejectedException("terminal mission cannot accept more lifecycle events")
        }
        // Only strictly earlier times are rejected, so several events may share the same
        // occurredAt.
        lastEventAt?.let { previous ->
            if (event.occurredAt < previous) {
                throw MissionEventRejectedException("mission event time cannot move backwards")
            }
        }

        // Validation must run before the four writes below; moving it after them would record an
        // invalid transition before throwing.
        validateTransitionAndAuthority(event)
        events += event
        eventById[event.eventId] = event
        current = event.status
        lastEventAt = event.occurredAt
        return MissionEventAppendResult.NEW_EVENT
    }

    @Synchronized
    fun currentStatus(): MissionLifecycleStatus? = current

    @Synchronized
    fun snapshotEvents(): List<MissionLifecycleEvent> = events.toList()

    private fun requireBelongsToMission(event: MissionLifecycleEvent) {
        // A match is required on all three fields, so an event for an older revision of the same
        // mission is rejected.
        if (event.missionId != mission.missionId ||
            event.missionRevision != mission.revision ||
            event.assignmentId != mission.assignmentId
        ) {
            throw MissionEventRejectedException(
                "event does not belong to this mission assignment revision",
            )
        }
    }

    private fun validateTransitionAndAuthority(event: MissionLifecycleEvent) {
        when (event.status) {
            MissionLifecycleStatus.ASSIGNED -> {
                // With expected null, ASSIGNED is accepted only as the very first event.
                requireCurrent(expected = null, next = event.status)
                requireActor(event, MissionActorRole.COMMAND_CENTER, commandCenterActorId)
            }
            MissionLifecycleStatus.ACCEPTED,
            MissionLifecycleStatus.DECLINED,
            -> {
                requireCurrent(MissionLifecycleStatus.ASSIGNED, event.status)
                requireAssignedRescuer(event)
            }
            MissionLifecycleStatus.EN_ROUTE -> {
                requireCurrent(MissionLifecycleStatus.ACCEPTED, event.status)
                requireAssignedRescuer(event)
            }
            MissionLifecycleStatus.ARRIVED_AREA -> {
                requireCurrent(MissionLifecycleStatus.EN_ROUTE, event.status)
                requireAssignedRescuer(event)
            }
            MissionLifecycleStatus.CONTACT_CONFIRMED -> {
                requireCurrent(MissionLifecycleStatus.ARRIVED_AREA, event.status)
                requireAssignedRescuer(event)
                require(event.manualConfirmation) {
                    "contact confirmation must be an explicit manual event"
                }
            }
            MissionLifecycleStatus.COMPLETED -> {
                requireCurrent(MissionLifecycleStatus.CONTACT_CONFIRMED, event.status)
                requireAssignedRescuer(event)
                require(event.manualConfirmation) {
                    "completion must be an explicit manual event"
                }
            }
            MissionLifecycleStatus.CANCELLED -> {
                // Any started status can be cancelled; terminal statuses never reach this point
                // because append rejects them earlier.
                requireStarted(event.status)
                requireActor(event, MissionActorRole.COMMAND_CENTER, commandCenterActorId)
            }
            MissionLifecycleStatus.EXPIRED -> {
                requireStarted(event.status)
                // An event stamped exactly at expiresAt is allowed; only an earlier time is
                // rejected.
                if (event.occurredAt < mission.expiresAt) {
                    throw MissionEventRejectedException("expired event cannot precede mission expiry")
                }
                // Unlike the other statuses, two actors may expire a mission, but each role must
                // come with its own configured id.
                val authorized = (
                    event.actorRole == MissionActorRole.SYSTEM &&
                        event.actorId == systemActorId
                    ) ||
                    (
                        event.actorRole == MissionActorRole.COMMAND_CENTER &&
                            event.actorId == commandCenterActorId
                        )
                if (!authorized) {
                    throw MissionEventRejectedException(
                        "only the configured system or command center can expire a mission",
                    )
                }
            }
        }
    }

    private fun requireAssignedRescuer(event: MissionLifecycleEvent) {
        // The rescuer's node id value is wrapped as an ActorId, so the event's actorId must carry
        // that same value.
        requireActor(event, MissionActorRole.ASSIGNED_RESCUER, ActorId(mission.assignedRescuerNodeId.value))
    }

    private fun requireCurrent(
        expected: MissionLifecycleStatus?,
        next: MissionLifecycleStatus,
    ) {
        // Comparing against the single expected predecessor means each status in this chain is
        // reachable from exactly one prior status.
        if (current != expected) {
            throw MissionEventRejectedException(
                "cannot transition from ${current?.wireValue ?: "unassigned"} to ${next.wireValue}",
            )
        }
    }

    private fun requireStarted(next: MissionLifecycleStatus) {
        if (current == null) {
            throw MissionEventRejectedException("cannot transition an unassigned mission to ${next.wireValue}")
        }
    }

    private fun requireActor(
        event: MissionLifecycleEvent,
        expectedRole: MissionActorRole,
        expectedActorId: ActorId,
    ) {
        if (event.actorRole != expectedRole || event.actorId != expectedActorId) {
            throw MissionEventRejectedException(
                "actor lacks authority for ${event.status.wireValue}",
            )
        }
    }
}
