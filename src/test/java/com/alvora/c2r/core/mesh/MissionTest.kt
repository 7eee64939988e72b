/*
 * Exercises three mission components: the lifecycle ledger that appends events for one mission
 * envelope, the revision registry that tracks the highest revision per mission by content hash,
 * and the revision reducer that folds assignments, lifecycle facts, transport observations and
 * destination commits into state values. The helpers build envelopes and events with defaults, so
 * each case changes only the field under test. The ledger helper replays a status history before
 * the case runs. Reducer tests pass each returned state into the next call, so the order of calls
 * builds the scenario.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.mesh.MissionRevisionDisposition.APPLIED
import com.alvora.c2r.core.mesh.MissionRevisionDisposition.IDEMPOTENT_REPLAY
import com.alvora.c2r.core.mesh.MissionRevisionDisposition.RECORDED_NO_LIFECYCLE_CHANGE
import com.alvora.c2r.core.model.ActorId
import com.alvora.c2r.core.model.AssignmentId
import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionActorRole
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.MissionEventId
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleEvent
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionLifecycleStatus.ACCEPTED
import com.alvora.c2r.core.model.MissionLifecycleStatus.ARRIVED_AREA
import com.alvora.c2r.core.model.MissionLifecycleStatus.ASSIGNED
import com.alvora.c2r.core.model.MissionLifecycleStatus.CANCELLED
import com.alvora.c2r.core.model.MissionLifecycleStatus.COMPLETED
import com.alvora.c2r.core.model.MissionLifecycleStatus.CONTACT_CONFIRMED
import com.alvora.c2r.core.model.MissionLifecycleStatus.EN_ROUTE
import com.alvora.c2r.core.model.MissionLifecycleStatus.EXPIRED
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.Priority
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.protocol.HOUR
import com.alvora.c2r.core.protocol.T0
import com.alvora.c2r.core.protocol.testHash
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import org.junit.Test

class MissionTest {
    private val missionId = MissionId("m-1")
    private val commandCenter = ActorId("cc-1")
    private val system = ActorId("sys-1")
    private val victim = NodeId("victim-1")
    private val rescuer = NodeId("rescuer-1")
    /**
     * One hour after T0. Expiry checks use it as the boundary, both for the event time and for the
     * append or commit time.
     */
    private val deadline = T0 + HOUR
    /**
     * 100 ms after T0. With the ledger's 1_000 ms skew, an event may carry a time up to T0 + 1_100
     * when appended at this instant.
     */
    private val now = EpochMillis(T0 + 100)

    /**
     * The assignment id is derived from the revision, so events built with the same revision match
     * it. The victim parameter lets a case change the target node while every other field stays
     * equal.
     */
    private fun mission(revision: Int = 1, issuedAt: Long = T0, victim: NodeId = this.victim) = MissionEnvelope(
        missionId, revision, AssignmentId("as-$revision"), victim, rescuer, RecordId("sos-1"), Priority.CRITICAL,
        EpochMillis(issuedAt), EpochMillis(deadline), testHash("target"),
    )

    /**
     * The defaults follow the actor rules the tests expect. ASSIGNED and CANCELLED come from the
     * command center, EXPIRED comes from the system, and everything else comes from the rescuer,
     * whose actor id reuses the rescuer node's value. Only CONTACT_CONFIRMED and COMPLETED default
     * to manual.
     */
    private fun event(
        id: String,
        status: MissionLifecycleStatus,
        at: Long,
        revision: Int = 1,
        role: MissionActorRole = when (status) {
            ASSIGNED, CANCELLED -> MissionActorRole.COMMAND_CENTER
            EXPIRED -> MissionActorRole.SYSTEM
            else -> MissionActorRole.ASSIGNED_RESCUER
        },
        actor: ActorId = when (role) {
            MissionActorRole.COMMAND_CENTER -> commandCenter
            MissionActorRole.SYSTEM -> system
            MissionActorRole.ASSIGNED_RESCUER -> ActorId(rescuer.value)
        },
        manual: Boolean = status == CONTACT_CONFIRMED || status == COMPLETED,
    ) = MissionLifecycleEvent(MissionEventId(id), missionId, revision, AssignmentId("as-$revision"), actor, role, status, EpochMillis(at), manual)

    /**
     * Appends the history as events h0, h1, … timed at T0 + index, each at `now`. Because append
     * throws on refusal, an invalid history fails during setup rather than in the assertion.
     */
    private fun ledger(vararg history: MissionLifecycleStatus) =
        MissionLifecycleLedger(mission(), commandCenter, system, maximumFutureSkew = 1_000).also { ledger ->
            history.forEachIndexed { index, status -> ledger.append(event("h$index", status, T0 + index), now) }
        }

    @Test
    fun ledgerAcceptsTheFullChainInOrder() {
        val ledger = ledger()
        // Timestamps rise by 1 ms per step, from T0 to T0 + 5.
        val chain = listOf(ASSIGNED, ACCEPTED, EN_ROUTE, ARRIVED_AREA, CONTACT_CONFIRMED, COMPLETED)
            .mapIndexed { index, status -> event("e$index", status, T0 + index) }
        chain.forEach { assertEquals(MissionEventAppendResult.NEW_EVENT, ledger.append(it, now)) }
        assertEquals(COMPLETED, ledger.currentStatus())
        assertEquals(chain, ledger.snapshotEvents())
        // A replay is still recognised after the end; anything new is refused.
        assertEquals(MissionEventAppendResult.IDEMPOTENT_REPLAY, ledger.append(chain[2], now))
        // CANCELLED, which an active mission accepts, is refused once COMPLETED has ended it.
        assertFailsWith<MissionEventRejectedException> { ledger.append(event("e9", CANCELLED, T0 + 10), now) }
    }

    @Test
    fun ledgerRejectsEventsOutOfOrderOrFromTheWrongActor() {
        fun rejects(ledger: MissionLifecycleLedger, event: MissionLifecycleEvent, at: EpochMillis = now) =
            assertFailsWith<MissionEventRejectedException> { ledger.append(event, at) }
        // ACCEPTED without a prior ASSIGNED.
        rejects(ledger(), event("x", ACCEPTED, T0))
        // EN_ROUTE skips the ACCEPTED step.
        rejects(ledger(ASSIGNED), event("x", EN_ROUTE, T0 + 5))
        rejects(ledger(ASSIGNED, ACCEPTED), event("x", COMPLETED, T0 + 5))
        // The role is right, but the actor is neither the rescuer nor a configured actor.
        rejects(ledger(ASSIGNED), event("x", ACCEPTED, T0 + 5, actor = ActorId("someone")))
        // A rescuer may not cancel.
        rejects(ledger(ASSIGNED), event("x", CANCELLED, T0 + 5, role = MissionActorRole.ASSIGNED_RESCUER))
        // The id h0 is reused with a different time (T0 + 5 instead of T0), so this is not a
        // replay.
        rejects(ledger(ASSIGNED), event("h0", ASSIGNED, T0 + 5))
        // The ledger's envelope is revision 1.
        rejects(ledger(ASSIGNED), event("x", ACCEPTED, T0 + 5, revision = 2))
        // T0 is earlier than the ACCEPTED event at T0 + 1, and time may not go backwards.
        rejects(ledger(ASSIGNED, ACCEPTED), event("x", EN_ROUTE, T0))
        // 1_001 ms past `now` exceeds the skew by one. The next line shows that exactly 1_000 ms
        // is allowed.
        rejects(ledger(ASSIGNED), event("x", ACCEPTED, now.value + 1_001))
        assertEquals(MissionEventAppendResult.NEW_EVENT, ledger(ASSIGNED).append(event("x", ACCEPTED, now.value + 1_000), now))
        // An expiry timestamped before the deadline is refused even when appended at the deadline.
        rejects(ledger(ASSIGNED), event("x", EXPIRED, deadline - 1), EpochMillis(deadline))
        assertEquals(MissionEventAppendResult.NEW_EVENT, ledger(ASSIGNED).append(event("x", EXPIRED, deadline), EpochMillis(deadline)))
        // A non-manual contact confirmation fails argument validation with
        // IllegalArgumentException, not MissionEventRejectedException.
        assertFailsWith<IllegalArgumentException> {
            ledger(ASSIGNED, ACCEPTED, EN_ROUTE, ARRIVED_AREA).append(event("x", CONTACT_CONFIRMED, T0 + 5, manual = false), now)
        }
    }

    @Test
    fun registryAcceptsNewerRevisionsAndExactReplays() {
        val registry = MissionRevisionRegistry()
        // For one revision, the same hash replays and a different hash conflicts.
        assertEquals(MissionRevisionAcceptance.NEW_REVISION, registry.record(mission(1), testHash("a")))
        assertEquals(MissionRevisionAcceptance.IDEMPOTENT_REPLAY, registry.record(mission(1), testHash("a")))
        assertFailsWith<MissionRevisionConflictException> { registry.record(mission(1), testHash("b")) }
        // Revisions may skip numbers; 5 follows 1 directly.
        assertEquals(MissionRevisionAcceptance.NEW_REVISION, registry.record(mission(5), testHash("c")))
        assertEquals(5, registry.highestRevision(missionId))
        // Once revision 5 is known, even an exact replay of revision 1 is stale.
        assertFailsWith<StaleMissionRevisionException> { registry.record(mission(1), testHash("a")) }
    }

    /**
     * The 30_000 ms window bounds how far an event time may lie beyond the fact's commit time. For
     * example, a fact committed at T0 + 100 may carry T0 + 30_100 but not T0 + 30_101.
     */
    private val reducer = MissionRevisionReducer(MissionReducerPolicy(commandCenter, system, DurationMillis(30_000)))
    /**
     * State for m-1 with no revisions committed.
     */
    private val empty = MissionRevisionState(missionId)

    /**
     * The record id defaults to assign-<revision> and its hash is derived from that id, so reusing
     * a record id also reuses its hash.
     */
    private fun assign(state: MissionRevisionState, mission: MissionEnvelope = mission(), recordId: String = "assign-${mission.revision}", committedAt: Long = T0 + 50) =
        reducer.commitAssignment(state, MissionAssignmentCommit(mission, RecordId(recordId), testHash(recordId), EpochMillis(committedAt)))

    /**
     * Record id and hash both derive from the event id. Two events sharing an id therefore differ
     * only in the event itself.
     */
    private fun fact(event: MissionLifecycleEvent, committedAt: Long = T0 + 100) =
        MissionLifecycleFact(event, RecordId("rec-${event.eventId.value}"), testHash(event.eventId.value), EpochMillis(committedAt))

    private fun commit(state: MissionRevisionState, event: MissionLifecycleEvent, committedAt: Long = T0 + 100) =
        reducer.commitLifecycle(state, fact(event, committedAt))

    private fun accepted(reduction: MissionRevisionReduction, disposition: MissionRevisionDisposition = APPLIED) =
        assertIs<MissionRevisionReduction.Accepted>(reduction).also { assertEquals(disposition, it.disposition) }

    private fun rejection(reduction: MissionRevisionReduction) = assertIs<MissionRevisionReduction.Rejected>(reduction).reason

    @Test
    fun reducerProjectsLifecycleWhateverTheArrivalOrder() {
        val assigned = accepted(assign(empty)).state
        val enRoute = event("e2", EN_ROUTE, T0 + 20)
        // EN_ROUTE cannot follow ASSIGNED, so it is stored as pending and the status does not
        // change.
        val pending = accepted(commit(assigned, enRoute), RECORDED_NO_LIFECYCLE_CHANGE).state
        assertEquals(setOf(enRoute.eventId), pending.current!!.pendingLifecycleEventIds)
        val acceptance = event("e1", ACCEPTED, T0 + 10)
        // ACCEPTED at T0 + 10 applies, and the pending EN_ROUTE at T0 + 20 now follows it. One
        // reduction therefore moves the status two steps.
        val reduction = accepted(commit(pending, acceptance))
        val projection = reduction.state.current!!
        assertEquals(EN_ROUTE, projection.lifecycleStatus)
        assertEquals(setOf(acceptance.eventId, enRoute.eventId), projection.appliedLifecycleEventIds)
        assertEquals(emptySet(), projection.pendingLifecycleEventIds)
        // Only the newly committed fact's obligation is returned, not the one for the pending fact
        // it released.
        val obligation = listOf(MissionReturnObligation.LifecycleEvent(fact(acceptance)))
        assertEquals(obligation, reduction.returnObligations)
        // The same fact committed later is a replay that re-emits the stored obligation.
        assertEquals(
            MissionRevisionReduction.Accepted(reduction.state, IDEMPOTENT_REPLAY, obligation),
            commit(reduction.state, acceptance, committedAt = T0 + 999),
        )
        // Same event id with a different time (T0 + 11) conflicts.
        assertEquals(MissionRevisionRejection.EVENT_ID_CONFLICT, rejection(commit(reduction.state, event("e1", ACCEPTED, T0 + 11))))
    }

    @Test
    fun reducerRefusesUnauthorisedOrUntimelyLifecycleFacts() {
        val state = accepted(assign(empty)).state
        // Each check starts from the same assigned state, because the reducer returns new states
        // instead of changing the one passed in.
        fun reason(event: MissionLifecycleEvent, committedAt: Long = T0 + 100) = rejection(commit(state, event, committedAt))
        // The state belongs to m-2, while the event names m-1.
        assertEquals(MissionRevisionRejection.MISSION_ID_MISMATCH, rejection(commit(MissionRevisionState(MissionId("m-2")), event("x", ACCEPTED, T0 + 5))))
        assertEquals(MissionRevisionRejection.UNKNOWN_REVISION, reason(event("x", ACCEPTED, T0 + 5, revision = 2)))
        assertEquals(MissionRevisionRejection.ACTOR_NOT_AUTHORIZED, reason(event("x", ACCEPTED, T0 + 5, role = MissionActorRole.COMMAND_CENTER)))
        assertEquals(MissionRevisionRejection.ACTOR_NOT_AUTHORIZED, reason(event("x", CANCELLED, T0 + 5, role = MissionActorRole.ASSIGNED_RESCUER)))
        assertEquals(MissionRevisionRejection.MANUAL_CONFIRMATION_REQUIRED, reason(event("x", COMPLETED, T0 + 5, manual = false)))
        assertEquals(MissionRevisionRejection.EXPIRY_PRECEDES_DEADLINE, reason(event("x", EXPIRED, deadline - 1), committedAt = deadline))
        // T0 - 1 is compared with the mission's issue time T0, not with the assignment's commit
        // time. That is why T0 + 5 events pass elsewhere.
        assertEquals(MissionRevisionRejection.EVENT_PRECEDES_ASSIGNMENT, reason(event("x", ACCEPTED, T0 - 1)))
        assertEquals(MissionRevisionRejection.EVENT_TOO_FAR_IN_FUTURE, reason(event("x", ACCEPTED, T0 + 30_101)))
        accepted(commit(state, event("x", ACCEPTED, T0 + 30_100)))

        // COMPLETED cannot follow ASSIGNED, CANCELLED ends the mission at once, and an earlier
        // ACCEPTED arriving late reorders the chain so that the completion wins.
        val completion = accepted(commit(state, event("c", COMPLETED, T0 + 5)), RECORDED_NO_LIFECYCLE_CHANGE).state
        assertEquals(ASSIGNED, completion.current!!.lifecycleStatus)
        val cancelled = accepted(commit(completion, event("k", CANCELLED, T0 + 6))).state
        assertEquals(CANCELLED, cancelled.current!!.lifecycleStatus)
        val reordered = accepted(commit(cancelled, event("a", ACCEPTED, T0 + 1))).state.current!!
        assertEquals(COMPLETED, reordered.lifecycleStatus)
        // The cancellation k stays pending once the reordered chain ends in COMPLETED.
        assertEquals(setOf(MissionEventId("k")), reordered.pendingLifecycleEventIds)
    }

    @Test
    fun reducerSupersedesRevisionsAndRejectsConflictingAssignments() {
        val first = accepted(assign(empty)).state
        // Re-committing the identical assignment returns the same state with no obligations.
        assertEquals(MissionRevisionReduction.Accepted(first, IDEMPOTENT_REPLAY), assign(first))
        // Revision 2 supersedes 1, and the superseded revision's updatedAt becomes the new commit
        // time, T0 + 60.
        val second = accepted(assign(first, mission(2, issuedAt = T0 + 5), committedAt = T0 + 60)).state
        assertEquals(2, second.currentRevision)
        assertEquals(2, second.revisions.getValue(1).supersededByRevision)
        assertEquals(EpochMillis(T0 + 60), second.revisions.getValue(1).updatedAt)
        // Revision 3 may directly follow revision 1.
        val third = accepted(assign(first, mission(3))).state
        // Same revision, but a different assignment record.
        assertEquals(MissionRevisionRejection.ASSIGNMENT_CONFLICT, rejection(assign(first, recordId = "other")))
        // Revision 2 is older than the current revision 3.
        assertEquals(MissionRevisionRejection.STALE_REVISION, rejection(assign(third, mission(2))))
        // A new revision may not reuse revision 1's record id.
        assertEquals(MissionRevisionRejection.ASSIGNMENT_RECORD_CONFLICT, rejection(assign(first, mission(2), recordId = "assign-1")))
        // Revision 2 is issued before revision 1's T0.
        assertEquals(MissionRevisionRejection.ASSIGNMENT_TIME_REGRESSION, rejection(assign(first, mission(2, issuedAt = T0 - 1))))
        // A new revision may not retarget the mission to another victim.
        assertEquals(MissionRevisionRejection.MISSION_TARGET_CONFLICT, rejection(assign(first, mission(2, victim = NodeId("victim-2")))))
        assertEquals(MissionRevisionRejection.MISSION_ID_MISMATCH, rejection(assign(MissionRevisionState(MissionId("m-2")))))
    }

    @Test
    fun transportAndDestinationFactsBindToTheAssignmentRecord() {
        val state = accepted(assign(empty)).state
        val observation = MissionTransportObservation(
            MissionTransportObservationId("obs-1"), missionId, 1, RecordId("assign-1"), testHash("assign-1"),
            MissionTransportOutcome.ACKNOWLEDGED, EpochMillis(T0 + 1),
        )
        // The observation names revision 1's record assign-1 and its hash, which match what
        // assign() committed.
        val observed = accepted(reducer.observeTransport(state, observation)).state
        accepted(reducer.observeTransport(observed, observation), IDEMPOTENT_REPLAY)
        assertEquals(
            MissionRevisionRejection.TRANSPORT_OBSERVATION_CONFLICT,
            rejection(reducer.observeTransport(observed, observation.copy(observedAt = EpochMillis(T0 + 2)))),
        )
        val other = observation.copy(observationId = MissionTransportObservationId("obs-2"))
        assertEquals(MissionRevisionRejection.TRANSPORT_BINDING_MISMATCH, rejection(reducer.observeTransport(state, other.copy(assignmentRecordHash = testHash("x")))))
        assertEquals(MissionRevisionRejection.UNKNOWN_REVISION, rejection(reducer.observeTransport(state, other.copy(missionRevision = 2))))

        val item = ServerMailItem(
            MailItemId("mail-1"), RecordId("assign-2"), testHash("assign-2"), RecordType.MISSION, NodeId("cc-node"),
            MailboxFinalDestination.Node(rescuer), EpochMillis(T0), EpochMillis(deadline), 10, missionId, 2,
        )
        val stored = MailboxDestinationStoredFact(MailboxFactId("d-1"), item.itemId, item.recordId, item.recordHash, rescuer, EpochMillis(T0 + 10))
        // The state holds only revision 1. Accepting this commit also records revision 2, as the
        // destinationStoredAt check on revision 2 shows.
        val commit = MissionDestinationCommit(item, mission(2), stored, EpochMillis(T0 + 100))
        val outcome = assertIs<MissionDestinationCommitOutcome.Accepted>(reducer.commitDestination(state, commit))
        assertEquals(MissionDestinationCommitDisposition.COMMITTED, outcome.disposition)
        assertEquals(listOf(MissionReturnObligation.DestinationStored(stored)), outcome.returnObligations)
        assertEquals(EpochMillis(T0 + 10), outcome.state.revisions.getValue(2).destinationStoredAt)
        assertEquals(
            MissionDestinationCommitDisposition.IDEMPOTENT_REPLAY,
            assertIs<MissionDestinationCommitOutcome.Accepted>(reducer.commitDestination(outcome.state, commit)).disposition,
        )
        // A refused destination fact leaves even the assignment uncommitted.
        assertEquals(
            MissionDestinationCommitOutcome.Rejected(state, MissionRevisionRejection.WRONG_DESTINATION),
            reducer.commitDestination(state, commit.copy(destinationFact = stored.copy(destinationNodeId = victim))),
        )
        // A stored fact with the same id but another observedAt conflicts with the committed one.
        assertEquals(
            MissionDestinationCommitOutcome.Rejected(outcome.state, MissionRevisionRejection.DESTINATION_FACT_CONFLICT),
            reducer.commitDestination(outcome.state, commit.copy(destinationFact = stored.copy(observedAt = EpochMillis(T0 + 11)))),
        )
    }
}
