package com.alvora.c2r.platform

import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.routing.DownstreamTransferValidation
import com.alvora.c2r.core.routing.UpstreamTransferValidation
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import com.alvora.c2r.runtime.PrototypeFieldTestMode
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(
    private val identity: AndroidNodeIdentity,
    private val opsRepository: PrototypeOpsRepository
) : MeshRuntimeAdapter {
    private val exitRoutes = SimpleV1ExitRouteController()

    private val receivedFieldTestSequences = ConcurrentHashMap<String, MutableSet<Int>>()
    private val receivedServerFieldTestProbes = ConcurrentHashMap<String, MutableMap<Int, PrototypeFieldTestProbePayload>>()
    private val serverUploadSessions: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    private var scope: CoroutineScope? = null
    @Volatile private var fieldTestReceiverEnabled: Boolean = false

    companion object

    /**
     * Returns the first rejection reason among the prepared transfers, or null when all pass or
     * the list is empty. Direct, field-test and urgent-control work is never rejected here.
     */
    private fun transferTimeRouteRejection(
        prepared: List<SimpleV1PreparedTransfer>,
        actualPeerNodeId: NodeId,
        now: Long,
    ): String? = prepared.firstNotNullOfOrNull { transfer ->
        val work = transfer.work
        when (work.messageLayer) {
            MessageLayer.DIRECT, MessageLayer.FIELD_TEST, MessageLayer.URGENT_CONTROL -> null
            MessageLayer.NODE_SERVER -> {
                val binding = exitRoutes.upstreamBinding(now)
                    ?: return@firstNotNullOfOrNull "node_server_parent_missing"
                // The revision captured when the work was prepared must still match the live
                // upstream binding; a changed parent invalidates the transfer.
                if (work.routeRevision != binding.routeRevision) return@firstNotNullOfOrNull "node_server_route_revision_changed"
                when (val result = exitRoutes.validateUpstreamTransfer(binding, actualPeerNodeId, now)) {
                    UpstreamTransferValidation.Accepted -> null
                    is UpstreamTransferValidation.Rejected -> "node_server_${result.reason.name.lowercase()}"
                }
            }
            MessageLayer.PASSIVE -> {
                val destination = (work.finalDestination as? OperationalEndpoint.Node)?.nodeId
                    ?: return@firstNotNullOfOrNull "passive_destination_missing"
                val expectedNext = (work.nextHop as? OperationalEndpoint.Node)?.nodeId
                    ?: return@firstNotNullOfOrNull "passive_next_hop_missing"
                val parent = exitRoutes.upstreamBinding(now)?.parentNodeId
                // A passive transfer whose next hop is the current upstream parent is heading
                // upward, so the breadcrumb and downstream checks are skipped for it.
                if (parent != null && expectedNext == parent) return@firstNotNullOfOrNull null
                val breadcrumb = exitRoutes.breadcrumb(destination, now)
                    ?: return@firstNotNullOfOrNull "passive_breadcrumb_missing"
                // For passive work the route revision is compared with the breadcrumb's pulse
                // sequence, so a newer pulse since preparation rejects the transfer.
                if (work.routeRevision != breadcrumb.pulseSequence) return@firstNotNullOfOrNull "passive_breadcrumb_revision_changed"
                when (val result = exitRoutes.validateDownstreamTransfer(destination, actualPeerNodeId, null, now)) {
                    DownstreamTransferValidation.Accepted -> null
                    is DownstreamTransferValidation.Rejected -> "passive_${result.reason.name.lowercase()}"
                }
            }
        }
    }

    private suspend fun handleFieldProbe(socket: Socket, frame: PrototypeDirectMessageFrame) {
        // An undecodable body is reported and dropped without an ACK.
        val probe = runCatching { PrototypeFieldTestWireCodec.decodeProbe(frame.body) }.getOrElse {
            publishEvent(MeshRuntimeEventKind.BACKPRESSURE, "invalid field-test probe rejected")
            return
        }
        // A probe counts only when receiver mode is on, the frame sender is the probe's claimed
        // origin, and the target is this node.
        if (!fieldTestReceiverEnabled || frame.senderNodeId != probe.originNodeId ||
            probe.targetNodeId != identity.nodeId.value
        ) {
            logDiagnostic("field-test probe ignored: receiver mode off or target mismatch")
            return
        }
        // The longer timeout covers the gaps during a session; it drops to 8 seconds once a direct
        // session completes.
        socket.soTimeout = 45_000
        val path = if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "Server ACK" else "Direct"
        val role = if (probe.mode == PrototypeFieldTestMode.SERVER_ACK) "gateway" else "receiver"
        // Evidence of receipt is recorded before the ACK is written, so an ACK always follows a
        // stored record.
        opsRepository.recordFieldTestEvidence(
            probe.sessionId, path, probe.originNodeId, role, "RECEIVE",
            probe.sequence, "probe durably received", "receiving"
        )
        // Sequences are kept in a set, so a repeated probe does not move the count toward 100.
        val set = receivedFieldTestSequences.getOrPut(probe.sessionId) {
            Collections.synchronizedSet(LinkedHashSet())
        }
        set += probe.sequence
        writeFrame(socket, fieldProbeAckFrame(
            PrototypeFieldTestProbeAckPayload(
                probe.sessionId, probe.sequence, probe.packetId, probe.payloadHash
            )
        ))
        opsRepository.recordFieldTestEvidence(
            probe.sessionId, path, probe.originNodeId, role, "ACK_SENT_TO_ORIGIN",
            probe.sequence, "durable receive ACK returned to origin", "origin_ack_sent"
        )
        if (probe.mode != PrototypeFieldTestMode.DIRECT) {
            // Probes are keyed by sequence; a duplicate replaces the earlier payload without
            // growing the map.
            val probes = receivedServerFieldTestProbes.getOrPut(probe.sessionId) { ConcurrentHashMap() }
            probes[probe.sequence] = probe
            // The gateway forwards a session once all 100 probes have arrived, only once per session.
            if (probes.size == 100 &&
                serverUploadSessions.add(probe.sessionId)
            ) {
                scope?.launch {
                    completeServerFieldTestAtGateway(socket, probe.originNodeId, probes.values.toList())
                }
            }
            // Non-direct modes end here and never reach the session finish below.
            return
        }
        if (set.size != 100) return
        opsRepository.finishFieldTestSession(
            probe.sessionId, path, probe.originNodeId, role, "received complete"
        )
        receivedFieldTestSequences.remove(probe.sessionId)
        if (!socket.isClosed) {
            socket.soTimeout = 8_000
        }
    }

}
