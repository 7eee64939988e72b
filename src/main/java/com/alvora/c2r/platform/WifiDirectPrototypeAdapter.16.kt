package com.alvora.c2r.platform

import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import com.alvora.c2r.runtime.PrototypeFieldTestMode
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

// Handles incoming field-test acknowledgements: a nearby probe ACK and a server ACK set,
// checking each against the probes this node sent and recording the evidence when they match.
class WifiDirectPrototypeAdapter(
    private val opsRepository: PrototypeOpsRepository,
) : MeshRuntimeAdapter {

    companion object

    // === Field-test evidence handling ===
    private val sourceFieldTestProbes = ConcurrentHashMap<String, Map<Int, PrototypeFieldTestProbePayload>>()
    private val pendingFieldProbeAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestProbeAckPayload>>()
    private val pendingFieldServerAcks = ConcurrentHashMap<String, CompletableDeferred<PrototypeFieldTestServerAckPayload>>()

    private suspend fun handleFieldProbeAck(frame: PrototypeDirectMessageFrame) {
        // A body that fails to decode is reported as backpressure and ignored.
        val ack = runCatching { PrototypeFieldTestWireCodec.decodeProbeAck(frame.body) }
            .getOrElse {
                publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test nearby ACK rejected")
                return
            }
        // An ACK for an unknown session or sequence is dropped silently, with no event, unlike a
        // decode failure or a binding mismatch.
        val probe = sourceFieldTestProbes[ack.sessionId]?.get(ack.sequence) ?: return
        // The ACK must come from the probe's own target and echo its packet id and payload hash,
        // so a relayed or replayed ACK is not counted.
        if (frame.senderNodeId != probe.targetNodeId || ack.packetId != probe.packetId || ack.payloadHash != probe.payloadHash) {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "field-test nearby ACK binding mismatch")
            return
        }
        // DIRECT probes record a destination ACK; every other mode records a transit ACK.
        opsRepository.recordFieldTestEvidence(
            ack.sessionId,
            if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "Server ACK" else "Direct",
            frame.senderNodeId,
            "sender",
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "DESTINATION_ACK_RECEIVED" else "TRANSIT_ACK_RECEIVED",
            ack.sequence,
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "destination node ACK received" else "transit gateway ACK received",
            if (probe.mode == PrototypeFieldTestMode.DIRECT) "destination_ack_received" else "transit_ack_received",
        )
        // Evidence is recorded even when no caller is waiting on this session and sequence.
        pendingFieldProbeAcks[fieldTestAckKey(ack.sessionId, ack.sequence)]?.complete(ack)
    }

    private suspend fun handleFieldServerAck(frame: PrototypeDirectMessageFrame) {
        val serverAck = runCatching { PrototypeFieldTestWireCodec.decodeServerAck(frame.body) }
            .getOrElse {
                publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test server ACK rejected")
                return
            }
        // The whole recorded probe set for the session is checked, not a single sequence.
        val probes = sourceFieldTestProbes[serverAck.sessionId]?.values?.toList() ?: return
        // The set only counts when all 100 probes went to the sender and the digest matches.
        val validSet = probes.size == 100 &&
            probes.all { it.targetNodeId == frame.senderNodeId } &&
            PrototypeFieldTestWireCodec.probeSetDigest(probes) == serverAck.probeSetDigest
        if (!validSet) {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "field-test server ACK set mismatch")
            return
        }
        opsRepository.recordServerAckSet(serverAck.sessionId, "Server ACK", frame.senderNodeId, "sender", "exact server ACK set returned to origin")
        // Server-ACK waiters are keyed by session alone, while probe-ACK waiters use session plus
        // sequence.
        pendingFieldServerAcks[serverAck.sessionId]?.complete(serverAck)
    }

}
