package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.routing.MessageLayer as RoutingMessageLayer
import com.alvora.c2r.runtime.simplev1.ReceiverRecordCommitRequest
import com.alvora.c2r.runtime.simplev1.ReceiverRecordCommitResult
import com.alvora.c2r.runtime.simplev1.SimpleV1OperationalAuthority
import com.alvora.c2r.runtime.simplev1.SimpleV1ManifestEntry

public class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
) {
    suspend fun commitServerPulledRecord(
        record: SimpleV1Record,
        serverMissionRevision: MissionRevisionRef?,
    ): SimpleV1ServerInboundCommit? {
        // Only a Node endpoint equal to this node counts as local. Every other kind of endpoint
        // goes to relay.
        val missionAddressedLocally = (record.finalDestination as? OperationalEndpoint.Node)
            ?.nodeId == localNodeId
        val inlineMission = if (
            record.recordType == RecordType.MISSION &&
            missionAddressedLocally
        ) {
            record.toMissionRevision()
        } else {
            null
        }
        val missionRevisionRef = when {
            record.recordType == RecordType.MISSION ||
                record.recordType == RecordType.MISSION_EVENT -> {
                // The inline mission takes precedence over the payload reference. If neither
                // exists, the record is dropped without being committed.
                val ref = inlineMission?.let {
                    MissionRevisionRef(
                        missionId = it.missionId,
                        revision = it.revision,
                        digest = null,
                    )
                } ?: record.missionRevisionRefFromPayload() ?: return null
                // A mission revision reported by the server must equal the one the record carries,
                // or nothing is committed.
                if (
                    serverMissionRevision != null &&
                    serverMissionRevision != ref
                ) return null
                ref
            }

            // A non-mission record that arrives with a server mission revision is rejected.
            serverMissionRevision != null -> return null
            else -> null
        }
        // Records not addressed to this node are queued for relay towards their final destination.
        val relayWork = if (!missionAddressedLocally) {
            val layer = if (record.recordType == RecordType.MISSION) {
                MessageLayer.URGENT_CONTROL
            } else {
                MessageLayer.PASSIVE
            }
            val route = routeResolver.resolve(
                record.finalDestination,
                SIMPLE_V1_SERVER_NODE_ID,
                layer,
            ) ?: SimpleV1RouteDecision(record.finalDestination, layer, 0L)
            record.newRecordWork(
                senderNodeId = localNodeId,
                routeDecision = route,
                missionRevisionRef = missionRevisionRef,
                now = clock.now(),
                priority = if (layer == MessageLayer.URGENT_CONTROL) 1 else 0,
            )
        } else {
            null
        }
        return when (
            val result = authority.commitInboundRecord(
                ReceiverRecordCommitRequest(
                    record = record,
                    senderNodeId = localNodeId,
                    receiverHopNodeId = SIMPLE_V1_SERVER_NODE_ID,
                    receiverHopEndpoint = OperationalEndpoint.Server,
                    relayWork = relayWork,
                    missionRevisionRef = missionRevisionRef,
                    inlineMissionRevision = inlineMission,
                    radioAdvertisement = null,
                ),
            )
        ) {
            is ReceiverRecordCommitResult.Committed -> SimpleV1ServerInboundCommit(
                record = record,
                acknowledgement = result.acknowledgement,
                missionProjection = result.missionProjection,
                replay = result.recordWasReplay,
            )

            is ReceiverRecordCommitResult.Quarantined -> null
        }
    }


    public suspend fun prepareTransfers(
        peerNodeId: NodeId,
        selectedLayer: RoutingMessageLayer,
    ): List<SimpleV1PreparedTransfer> {
        // At most 1000 ready items are read, and only those whose next hop is this peer node are
        // kept.
        val candidates = authority.readyOutboundWork(clock.now(), 1000)
            .filter { work ->
                val hop = work.nextHop as? OperationalEndpoint.Node ?: return@filter false
                hop.nodeId == peerNodeId
            }
        val selected = candidates.filter { it.messageLayer.toRoutingLayer() == selectedLayer }
        // Higher-priority work on other layers rides along as piggyback.
        val passive = candidates
            .filter {
                val layer = it.messageLayer.toRoutingLayer()
                layer != selectedLayer && layer.priority > selectedLayer.priority
            }
            .take(4)
        var bytes = 0
        var piggybackBytes = 0
        val result = mutableListOf<SimpleV1PreparedTransfer>()
        // Selected-layer work comes first, so it uses the byte and count budgets before any
        // piggyback work.
        for ((work, passiveLane) in selected.map { it to false } + passive.map { it to true }) {
            if (result.size >= 24) break
            // Work whose subject cannot be loaded is skipped, and the batch continues.
            val subjectPayload = loadWireSubject(work) ?: continue
            val size = subjectPayload.canonicalSizeBytes
            // The whole batch is capped at 262144 bytes, and comparing against the remaining
            // budget avoids forming bytes + size. The first item that does not fit ends the loop,
            // so no smaller later item is tried.
            if (size > 262144 - bytes) break
            // Piggyback items share a separate 32768-byte allowance. One that is too large is
            // skipped, and later piggyback items may still fit.
            if (passiveLane && size > 32768 - piggybackBytes) continue
            result += SimpleV1PreparedTransfer(
                work = work,
                payload = subjectPayload,
                manifest = SimpleV1ManifestEntry(
                    workId = work.workId,
                    subjectType = subjectPayload.subjectType,
                    subjectId = subjectPayload.subjectId,
                    subjectHash = subjectPayload.subjectHash,
                    messageLayer = work.messageLayer.toWireLayer(),
                ),
                piggyback = passiveLane,
            )
            bytes += size
            if (passiveLane) piggybackBytes += size
        }
        return result
    }
}
