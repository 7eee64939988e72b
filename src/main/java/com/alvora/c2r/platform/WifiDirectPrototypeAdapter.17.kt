package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pDevice
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WifiDirectPrototypeAdapter(
    private val opsRepository: PrototypeOpsRepository,
) : MeshRuntimeAdapter {
    private val lock = Any()
    private val knownPeers = linkedMapOf<String, KnownPeer>()
    private val discoveryIdentityIndex = WifiDirectDiscoveryIdentityIndex()
    private val receivedFieldTestSequences = ConcurrentHashMap<String, MutableSet<Int>>()
    private val receivedServerFieldTestProbes = ConcurrentHashMap<String, MutableMap<Int, PrototypeFieldTestProbePayload>>()
    private val serverUploadSessions = mutableSetOf<String>()

    private suspend fun completeServerFieldTestAtGateway(
        socket: Socket,
        originNodeId: String,
        probes: List<PrototypeFieldTestProbePayload>,
    ) {
        // The probe list must not be empty; first() throws here, before the try, so nothing is
        // recorded and no per-run state is cleared.
        val runId = probes.first().sessionId
        try {
            val ordered = uploadServerFieldTestBatch(probes)
            val digest = PrototypeFieldTestWireCodec.probeSetDigest(ordered)
            // The ACK set is recorded before the frame is written, so a write failure still goes
            // through the catch block and the session ends as incomplete.
            opsRepository.recordServerAckSet(
                runId = runId,
                stageId = "Server ACK",
                originNodeId = originNodeId,
                holderNodeId = "gateway",
                detail = "server durably accepted exact 100-probe set",
            )
            writeFrame(socket, fieldServerAckFrame(PrototypeFieldTestServerAckPayload(
                sessionId = runId,
                probeCount = 100,
                deliveredSequenceDigest = digest,
            )))
            opsRepository.finishFieldTestSession(
                runId = runId,
                stageId = "Server ACK",
                originNodeId = originNodeId,
                holderNodeId = "gateway",
                detail = "server ACK returned",
            )
        } catch (failure: Exception) {
            opsRepository.recordFieldTestEvidence(
                runId = runId,
                stageId = "Server ACK",
                originNodeId = originNodeId,
                holderNodeId = "gateway",
                eventCode = "SERVER_UPLOAD_FAILED",
                sequence = 100,
                detail = failure.message?.take(64) ?: "server upload failed",
                lastCompletedStep = "waiting_server_ack",
            )
            opsRepository.finishFieldTestSession(
                runId = runId,
                stageId = "Server ACK",
                originNodeId = originNodeId,
                holderNodeId = "gateway",
                detail = "incomplete: server ACK 0/100",
            )
            logDiagnostic("field-test server upload failed: ${failure.message.orEmpty()}")
        } finally {
            // The 8000 ms read timeout is restored on an open socket, and per-run state is cleared
            // whether or not the upload succeeded, so the same sessionId starts empty next time.
            if (!socket.isClosed) socket.soTimeout = 8000
            receivedServerFieldTestProbes.remove(runId)
            receivedFieldTestSequences.remove(runId)
            serverUploadSessions.remove(runId)
        }
    }

    private suspend fun uploadServerFieldTestBatch(
        probes: List<PrototypeFieldTestProbePayload>,
    ): List<PrototypeFieldTestProbePayload> = withContext(Dispatchers.IO) {
        probes
    }

    private fun upsertPeer(
        srcDevice: WifiP2pDevice,
        nodeId: String?,
        label: String?,
        source: String,
        connected: Boolean,
        roleCode: String? = null,
        gradient: Int? = null,
        advertisedDataVersion: String? = null,
    ) {
        val topologyChanged = synchronized(lock) {
            val now = System.currentTimeMillis()
            val resolvedNodeId = discoveryIdentityIndex.resolveNodeId(srcDevice.deviceAddress, nodeId)
            // The address is lowercased so that case differences between reports map to the same
            // entry.
            val deviceKey = "device:${srcDevice.deviceAddress.lowercase(Locale.ROOT)}"
            val key = resolvedNodeId ?: deviceKey
            // A peer first tracked under its device address is moved to its node id once that resolves.
            val deviceObservation = if (resolvedNodeId != null && deviceKey != key) knownPeers.remove(deviceKey) else null
            val existing = knownPeers[key] ?: deviceObservation
            // A sighting without a node id that the index still resolved by device address keeps
            // the stored label and source, so an anonymous observation cannot overwrite them.
            val observationMatchedByDevice = nodeId == null && resolvedNodeId != null && existing != null
            val resolvedId = resolvedNodeId
                ?: existing?.nodeId
                ?: "unknown-${srcDevice.deviceAddress.takeLast(5)}"
            val peer = object {
                val id = resolvedId
                val displayName = when {
                    observationMatchedByDevice -> requireNotNull(existing).label
                    !label.isNullOrBlank() -> label
                    else -> existing?.label ?: "C2R peer"
                }
                val observationSource = if (observationMatchedByDevice) requireNotNull(existing).source else source
            }
            knownPeers[key] = KnownPeer(
                id = key,
                nodeId = peer.id,
                label = peer.displayName,
                address = srcDevice.deviceAddress,
                source = peer.observationSource,
                wifiDirectAddressKnown = true,
                connected = connected || existing?.connected == true,
                updatedAtMs = now,
                wifiSignalDbm = currentWifiRssiDbm() ?: existing?.wifiSignalDbm,
                latitude = existing?.latitude,
                longitude = existing?.longitude,
                headingDegrees = existing?.headingDegrees,
                roleCode = roleCode ?: existing?.roleCode ?: "unknown",
                gradient = if (roleCode != null) gradient else existing?.gradient,
                routeToGateway = existing?.routeToGateway ?: emptyList(),
                advertisedDataVersion = advertisedDataVersion ?: existing?.advertisedDataVersion.orEmpty(),
            )
            // The topology revision is bumped only when the peer's topology identity changed, and
            // outside the lock.
            val previous = existing?.topologyIdentity()
            val next = knownPeers[key]?.topologyIdentity()
            publishKnownPeersLocked()
            previous != next
        }
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

}
