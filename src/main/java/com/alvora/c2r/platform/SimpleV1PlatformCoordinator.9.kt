package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.authority.LocalFactCreateResult
import com.alvora.c2r.authority.ReceiverRecordCommitRequest
import com.alvora.c2r.authority.SimpleV1OperationalAuthority
import com.alvora.c2r.platform.simplev1.SimpleV1PresencePulseCodec
import com.alvora.c2r.runtime.simplev1.SimpleV1Acknowledgements
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFact
import com.alvora.c2r.runtime.simplev1.fromDomain

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
    private val presencePulseObserver: SimpleV1PresencePulseObserver? = null,
) {
    /** Validate and persist an inbound record before its acknowledgement can be returned. */
    private suspend fun commitInboundRecord(
        data: SimpleV1DataFrame,
        record: SimpleV1Record,
        previousHopNodeId: NodeId,
    ): SimpleV1InboundCommit {
        val presencePulse = if (SimpleV1PresencePulseCodec.isPresenceRecord(record.recordId)) {
            val decoded = runCatching {
                SimpleV1PresencePulseCodec.decode(record.canonicalPayload.copyBytes())
            }.getOrElse {
                // Any decode failure maps to the same reason code.
                return SimpleV1InboundCommit.Rejected(
                    "presence_pulse_invalid",
                )
            }
            // A presence pulse must describe its own origin, target the server and stay within the hop limit.
            if (
                decoded.destinationNodeId != record.originNodeId ||
                record.finalDestination != OperationalEndpoint.Server ||
                record.recordType != RecordType.PROFILE ||
                record.expiresAt != decoded.expiresAt ||
                data.transfer.hopCount !in 0 until 63
            ) {
                return SimpleV1InboundCommit.Rejected("presence_record_mismatch")
            }
            decoded
        } else {
            null
        }
        // Only a Node destination equal to this node terminates here; a Server destination is
        // always forwarded.
        val locallyTerminal = (record.finalDestination as? OperationalEndpoint.Node)
            ?.nodeId == localNodeId
        val committedMission = if (locallyTerminal && record.recordType == RecordType.MISSION) {
            record.toMissionRevision()
        } else {
            null
        }
        // Mission records take their revision from the locally committed mission when there is
        // one, and from the payload otherwise; with neither, the record is refused.
        val missionRevision = when (record.recordType) {
            RecordType.MISSION, RecordType.MISSION_EVENT -> committedMission
                ?.let { MissionRevisionRef(it.missionId, it.revision) }
                ?: record.missionRevisionRefFromPayload()
                ?: return SimpleV1InboundCommit.Rejected(
                    "mission record does not contain a valid revision reference",
                )
            else -> null
        }
        val continuationWork = if (locallyTerminal) {
            null
        } else {
            val preferredLayer = data.transfer.layer.toDomainLayer()
            // With no resolved route, the record goes straight to its final destination on the
            // incoming layer and route revision.
            val route = routeResolver.resolve(record.finalDestination, previousHopNodeId, preferredLayer)
                ?: SimpleV1RouteDecision(
                    nextHop = record.finalDestination,
                    layer = preferredLayer,
                    routeRevision = data.transfer.routeRevision,
                )
            // Stops a frame that the resolver would hand straight back to the node it came from,
            // which would otherwise bounce between the two.
            if ((route.nextHop as? OperationalEndpoint.Node)?.nodeId == previousHopNodeId) {
                return SimpleV1InboundCommit.Rejected("route would immediately loop to previous hop")
            }
            newRecordWork(
                record = record,
                localNodeId = localNodeId,
                route = route,
                missionRevision = missionRevision,
                now = clock.now(),
                priority = if (preferredLayer == MessageLayer.URGENT_CONTROL) 1 else 0,
                forwardHopCount = data.transfer.hopCount + 1,
            )
        }
        val inbound = ReceiverRecordCommitRequest(
            record = record,
            localNodeId = localNodeId,
            previousHopNodeId = previousHopNodeId,
            continuationWork = continuationWork,
            missionRevision = missionRevision,
            missionRevisionRecord = committedMission,
        )
        // A quarantined record returns its reason code, and no acknowledgement is built.
        val durable = when (val committed = authority.commitInboundRecord(inbound)) {
            is com.alvora.c2r.authority.ReceiverRecordCommitResult.Committed -> committed
            is com.alvora.c2r.authority.ReceiverRecordCommitResult.Quarantined -> {
                return SimpleV1InboundCommit.Rejected(committed.reasonCode)
            }
        }

        // Observed only after the durable commit, so a quarantined or mismatched pulse never
        // reaches the observer.
        presencePulse?.let {
            presencePulseObserver?.observe(
                pulse = it,
                senderNodeId = previousHopNodeId,
                hopCount = data.transfer.hopCount,
                receivedAt = clock.now(),
            )
        }

        if (locallyTerminal) {
            val returnFact = createEndToEndDestinationFact(
                record = record,
                previousHopNodeId = previousHopNodeId,
                missionRevision = missionRevision,
            )
            // The inbound record is already durably committed here, yet the sender still gets a
            // rejection and no acknowledgement.
            if (returnFact is LocalFactCreateResult.Rejected) {
                return SimpleV1InboundCommit.Rejected("return_fact_${returnFact.reason.name}")
            }
        }

        val acknowledgement = SimpleV1Acknowledgements.forCommittedRecord(
            data = data,
            durableAcknowledgement = SimpleV1DeliveryFact.fromDomain(durable.acknowledgement),
        )
        return SimpleV1InboundCommit.RecordCommitted(
            record = record,
            durableAcknowledgement = durable.acknowledgement,
            acknowledgement = acknowledgement,
            missionProjection = durable.missionProjection,
            replayed = durable.recordWasReplay,
        )
    }
}
