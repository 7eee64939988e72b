/*
 * One report of a mission status by an actor for a given mission revision, validated when it is
 * constructed.
 */
package com.alvora.c2r.core.model

data class MissionLifecycleEvent(
    val eventId: MissionEventId,
    val missionId: MissionId,
    val missionRevision: Int,
    val assignmentId: AssignmentId,
    val actorId: ActorId,
    val actorRole: MissionActorRole,
    val status: MissionLifecycleStatus,
    val occurredAt: EpochMillis,
    val manualConfirmation: Boolean = false,
) {
    init {
        require(missionRevision > 0) { "mission revision must be greater than zero" }
        require(occurredAt.value > 0L) { "mission event time must be positive" }
        // Manual confirmation may be set only on CONTACT_CONFIRMED or COMPLETED events. For
        // example, manualConfirmation set to true with ARRIVED_AREA throws
        // IllegalArgumentException.
        require(
            !manualConfirmation ||
                status == MissionLifecycleStatus.CONTACT_CONFIRMED ||
                status == MissionLifecycleStatus.COMPLETED,
        ) { "manual confirmation is valid only for contact or completion events" }
    }
}
