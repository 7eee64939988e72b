/*
 * Records Field Test evidence in the ops repository for both ends of a Simple V1 probe exchange:
 * on the receiver, that a probe was received and that its ACK was sent; on the sender, socket
 * writes, exact ACKs and failures. Each method first turns the probe's wire token into a path,
 * which sets the receiver's role and the sender's acknowledgement event. It then stores one event
 * keyed by test session and sequence. After recording an ACK, the receiver reads back the
 * session's counts and finishes the session at most once per sink instance, using a set of
 * finished sessions shared by all calls.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof
import java.util.Collections

internal class SimpleV1FieldTestOpsEvidenceSink(
    private val repository: PrototypeOpsRepository
) : SimpleV1FieldTestEvidenceSink {
    /**
     * Sessions this sink has already finished. It is synchronized because ACKs for one session can
     * be recorded by concurrent calls, and a false from add() is what stops a second finish.
     */
    private val completedReceiverSessions = Collections.synchronizedSet(mutableSetOf<String>())

    override suspend fun persistReceive(probe: SimpleV1FieldProbe, peerNodeId: String): String {
        // fromWireToken throws IllegalArgumentException for an unknown token, so nothing is stored
        // for such a probe.
        val path = SimpleV1FieldTestPath.fromWireToken(probe.modePathToken)
        repository.recordFieldTestEvidence(
            sessionId = probe.testSessionId,
            path = path.displayName,
            targetPeerNodeId = peerNodeId,
            localRole = path.receiverRole,
            eventType = FIELD_TEST_RECEIVE,
            sequence = probe.sequence,
            detail = "Simple V1 probe durably received",
            stage = "receiving"
        )
        // The returned id is built from the same session, event type and sequence that the stored
        // row was recorded under.
        return simpleV1FieldTestEvidenceId(
            probe.testSessionId,
            FIELD_TEST_RECEIVE,
            probe.sequence
        )
    }

    override suspend fun recordAcknowledgementSent(probe: SimpleV1FieldProbe, peerNodeId: String) {
        val path = SimpleV1FieldTestPath.fromWireToken(probe.modePathToken)
        repository.recordFieldTestEvidence(
            sessionId = probe.testSessionId,
            path = path.displayName,
            targetPeerNodeId = peerNodeId,
            localRole = path.receiverRole,
            eventType = FIELD_TEST_ACK_SENT,
            sequence = probe.sequence,
            detail = "Simple V1 committed-evidence ACK written",
            stage = "origin_ack_sent"
        )
        // Finish the session once, when its stored evidence holds all 100 probes received and
        // acknowledged. The store, unlike the process-wide progress snapshot, holds every write of
        // every socket session of this run, so the last ACK written sees them all.
        val counts = repository.fieldTestEvidenceCounts(probe.testSessionId)
        // add() must stay last in this chain: placed earlier, an ACK arriving before the counts
        // reach 100 would mark the session, and the finish would never run.
        if (counts.received == SimpleV1FieldTestLimits.PROBE_COUNT &&
            counts.originAckSent == SimpleV1FieldTestLimits.PROBE_COUNT &&
            completedReceiverSessions.add(probe.testSessionId)
        ) {
            // The finish row takes its peer and path from whichever ACK brought the counts to the
            // limit.
            repository.finishFieldTestSession(
                sessionId = probe.testSessionId,
                path = path.displayName,
                targetPeerNodeId = peerNodeId,
                localRole = path.receiverRole,
                status = "received complete"
            )
        }
    }

    override suspend fun recordSocketWrite(probe: SimpleV1FieldProbe, peerNodeId: String) {
        val path = SimpleV1FieldTestPath.fromWireToken(probe.modePathToken)
        // The role is always "sender" here, whatever the path, while the receiver methods take
        // their role from the path.
        repository.recordFieldTestEvidence(
            sessionId = probe.testSessionId,
            path = path.displayName,
            targetPeerNodeId = peerNodeId,
            localRole = "sender",
            eventType = FIELD_TEST_SEND,
            sequence = probe.sequence,
            detail = "Simple V1 probe written to socket",
            stage = "sending"
        )
    }

    override suspend fun recordExactAcknowledgement(
        probe: SimpleV1FieldProbe,
        proof: SimpleV1FieldProbeCommitProof,
        peerNodeId: String
    ) {
        val path = SimpleV1FieldTestPath.fromWireToken(probe.modePathToken)
        // The event and stage follow the path: DIRECT records DESTINATION_ACK_RECEIVED at
        // destination_ack_received, and SERVER_ACK records TRANSIT_ACK_RECEIVED at
        // transit_ack_received. The detail keeps only the last 24 characters of the evidence id,
        // or the whole id if it is shorter.
        repository.recordFieldTestEvidence(
            sessionId = probe.testSessionId,
            path = path.displayName,
            targetPeerNodeId = peerNodeId,
            localRole = "sender",
            eventType = path.senderAcknowledgementEvent,
            sequence = probe.sequence,
            detail = "exact committed-evidence ACK ${proof.durableEvidenceId.takeLast(24)}",
            stage = if (path == SimpleV1FieldTestPath.DIRECT) {
                "destination_ack_received"
            } else {
                "transit_ack_received"
            }
        )
    }

    override suspend fun recordFailure(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
        eventType: String,
        detail: String
    ) {
        // Any event type other than send-failed or timeout throws IllegalArgumentException before
        // anything is stored.
        require(eventType == FIELD_TEST_SEND_FAILED || eventType == FIELD_TEST_TIMEOUT) {
            "unsupported Simple V1 Field Test failure event"
        }
        val path = SimpleV1FieldTestPath.fromWireToken(probe.modePathToken)
        // A timeout is stored at stage waiting_nearby_ack and a send failure at stage sending.
        repository.recordFieldTestEvidence(
            sessionId = probe.testSessionId,
            path = path.displayName,
            targetPeerNodeId = peerNodeId,
            localRole = "sender",
            eventType = eventType,
            sequence = probe.sequence,
            detail = detail,
            stage = if (eventType == FIELD_TEST_TIMEOUT) "waiting_nearby_ack" else "sending"
        )
    }
}
