package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.MissionLifecycleProgression
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.core.LocalFactCreateRequest
import com.alvora.c2r.core.LocalFactCreateResult
import com.alvora.c2r.core.LocalRecordCreateResult
import com.alvora.c2r.core.SimpleV1OperationalAuthority
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.nio.charset.StandardCharsets

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
) {
    private val routeResolver = SimpleV1RouteResolver(authority.peerObservations)

    suspend fun markRead(
        recordId: RecordId,
    ): LocalFactCreateResult? {
        val record = authority.record(recordId) ?: return null
        // Read facts are only created for records whose final destination is this node. Any other
        // record, or a non-node destination, returns null and creates no fact.
        val localEndpoint = record.finalDestination as? OperationalEndpoint.Node ?: return null
        if (localEndpoint.nodeId != localNodeId) {
            return null
        }

        val returnEndpoint = record.semanticReturnEndpoint()
        val fact = DeliveryFact.create(
            factType = DeliveryFactType.READ,
            subjectRecordId = record.recordId,
            subjectRecordContentHash = record.contentHash,
            observingNodeId = localNodeId,
            intendedRecipient = returnEndpoint,
            createdAtEpochMillis = clock.now(),
        )
        // If no route is resolved, a default decision on the return layer with fairness schedule
        // version 0 is used, so the read fact is still queued.
        val route = routeResolver.resolve(
            destinationEndpoint = fact.intendedRecipient,
            priorDeliveryEncounterId = null,
            requiredLayer = returnEndpoint.returnLayer(),
        ) ?: SimpleV1RouteDecision(
            destinationEndpoint = fact.intendedRecipient,
            layer = returnEndpoint.returnLayer(),
            fairnessScheduleVersion = 0L,
        )
        // The fact's bundle work expires when the record does, so a read receipt never outlives
        // its subject record.
        return authority.createLocalFact(
            LocalFactCreateRequest(
                fact = fact,
                localNodeId,
                bundleWork = fact.newFactWork(
                    route = route,
                    createdAtEpochMillis = clock.now(),
                    expiresAtEpochMillis = record.expiresAt,
                ),
            ),
        )
    }

    suspend fun deliveryState(
        recordId: RecordId,
    ): UserVisibleDeliveryState = authority.deliveryState(recordId)

    suspend fun recentRecords(limit: Int): List<SimpleV1Record> =
        authority.recentRecords(limit)

    suspend fun currentMissionForRescue(): MissionRevision? =
        authority.currentMissionForRescue(localNodeId)

    suspend fun activeMissionSnapshot(): PrototypeRescueMissionSnapshot? {
        val mission = authority.currentMissionForRescue(localNodeId) ?: return null
        if (mission.isTerminal) return null
        val assignmentRecord = authority.record(mission.assignmentRecordId) ?: return null
        val assignment = PrototypeRescueMissionParser.parseEnvelope(
            recordId = assignmentRecord.recordId.value,
            payload = assignmentRecord.canonicalPayload.copyBytes().toString(StandardCharsets.UTF_8),
            localNodeId = localNodeId.value,
            localEpochDayMillis = clock.now().value,
            verified = true,
        ) ?: return null
        // An expired assignment yields no snapshot even while the mission itself is not terminal.
        if (assignment.expiresAtEpochMillis <= clock.now().value) return null
        // The lifecycle status comes from the stored mission, not the parsed assignment envelope.
        return assignment.toSnapshot().copy(lifecycleStatus = mission.lifecycleStatus.wireValue)
    }

    suspend fun advanceMissionLifecycle(
        status: PrototypeMissionLifecycleStatus,
    ): LocalRecordCreateResult? {
        val current = authority.currentMissionForRescue(localNodeId) ?: return null
        val target = status.toDomainStatus()
        // Only transitions allowed by MissionLifecycleProgression proceed. Otherwise this returns
        // null and nothing is enqueued.
        if (!MissionLifecycleProgression.canAdvance(current.lifecycleStatus, target)) return null
        // One timestamp serves both the revision's update time and the event's
        // occurred_at_epoch_ms, so the two always match.
        val now = clock.now()
        val revision = current.copy(
            lifecycleStatus = target,
            lifecycleUpdatedAtEpochMillis = now,
        )
        val payload = buildJsonObject {
            put("contract", JsonPrimitive("MISSION_EVENT_V1"))
            put("mission_id", JsonPrimitive(current.missionId.value))
            put("revision", JsonPrimitive(current.revision))
            put("assignment_record_id", JsonPrimitive(current.assignmentRecordId.value))
            put("status", JsonPrimitive(target.wireValue))
            put("actor_node_id", JsonPrimitive(localNodeId.value))
            put("occurred_at_epoch_ms", JsonPrimitive(now.value))
            // Manual confirmation is true only for COMPLETED and CANCELLED.
            put(
                "manual_confirmation",
                JsonPrimitive(
                    target == MissionLifecycleStatus.COMPLETED ||
                        target == MissionLifecycleStatus.CANCELLED,
                ),
            )
        }
        return enqueueLocalRecord(
            kind = PrototypeRecordKind.MISSION_STATUS,
            payload = payload.toString(),
            revision = revision,
        )
    }

    suspend fun publishMissionProjection() {
        // Publishes null when there is no active mission, clearing any previously published one.
        PrototypeMeshState.updateActiveRescueMission(activeMissionSnapshot())
    }
}
