package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import com.alvora.c2r.runtime.PrototypeDirectMessageFrameType
import com.alvora.c2r.runtime.PrototypeFieldTestProbeAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload
import com.alvora.c2r.runtime.PrototypeFieldTestServerAckPayload
import com.alvora.c2r.runtime.PrototypeFieldTestWireCodec

// This file shows part of the class WifiDirectPrototypeAdapter. This part keeps the table of known peers,
// prunes and publishes it, and builds the direct-message frames sent from local state.
// Members used here and declared elsewhere in the class:
//   private fun currentDataVersion(): String
//   private fun bumpTopologyRevision()
//   fun logDiagnostic(message: String)
//   private fun newMessageId(prefix: String): String
//   private fun currentWifiRssiDbm(): Int?
//   class KnownPeer
class WifiDirectPrototypeAdapter(context: Context) : MeshRuntimeAdapter {
    companion object {
        private const val PEER_STALE_WINDOW_MS = 45_000L
        private const val PASSIVE_PEER_STALE_WINDOW_MS = 120_000L
    }

    private val identity = AndroidNodeIdentityStore(context).load()
    private val lock = Any()
    private val discoveryIdentityIndex = WifiDirectDiscoveryIdentityIndex(context)

    @Volatile
    private var localLabel: String = "C2R Device"

    @Volatile
    private var localMetadata: PrototypeNodeMetadata = PrototypeNodeMetadata()
    /**
     * Keyed by node id and guarded by lock; iteration follows insertion order.
     */
    private val knownPeers: LinkedHashMap<String, KnownPeer> = linkedMapOf()

    private fun upsertPeerFromSocket(
        peerNodeId: String,
        label: String,
        connected: Boolean,
        metadata: PrototypeNodeMetadata?,
    ) {
        var topologyChanged = false
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val existing = knownPeers[peerNodeId]
            val normalizedMetadata = metadata?.normalized()
            // Each metadata field falls back to the stored value when the new metadata lacks it,
            // and the role falls back to "unknown". The signal strength comes from the local Wi-Fi
            // reading, not from the peer.
            val updated = KnownPeer(
                nodeId = peerNodeId,
                key = peerNodeId,
                label = label,
                deviceAddress = existing?.deviceAddress,
                source = "prototype_socket",
                directReachable = true,
                connected = connected,
                lastSeenAtEpochMillis = now,
                wifiSignalDbm = currentWifiRssiDbm() ?: existing?.wifiSignalDbm,
                latitude = normalizedMetadata?.latitude ?: existing?.latitude,
                longitude = normalizedMetadata?.longitude ?: existing?.longitude,
                headingDegrees = normalizedMetadata?.headingDegrees ?: existing?.headingDegrees,
                roleCode = normalizedMetadata?.roleCode ?: existing?.roleCode ?: "unknown",
                gradient = normalizedMetadata?.gradient ?: existing?.gradient,
                routeToGateway = normalizedMetadata?.routeToGateway ?: existing?.routeToGateway.orEmpty(),
                advertisedDataVersion = normalizedMetadata?.dataVersion ?: existing?.advertisedDataVersion.orEmpty(),
            )
            // A new peer has no existing entry, so null differs from any identity and counts as a
            // topology change.
            topologyChanged = existing?.topologyIdentity() != updated.topologyIdentity()
            knownPeers[peerNodeId] = updated
            publishKnownPeersLocked()
        }
        // The revision bump runs after the lock is released; only the flag computed inside the
        // lock carries the result out.
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

    private fun pruneAndPublishKnownPeers() {
        synchronized(lock) {
            publishKnownPeersLocked()
        }
    }

    /**
     * Callers must hold lock. Pruning runs first, so expired peers never reach the published
     * snapshot.
     */
    private fun publishKnownPeersLocked(now: Long = System.currentTimeMillis()) {
        pruneKnownPeersLocked(now)
        // Ties on reachability and connection are broken by source, then label, so the chosen
        // entry does not depend on map order.
        PrototypeMeshState.publishPeers(
            knownPeers.values
                .groupBy { it.nodeId }
                .values
                // Keep one entry per node id, the best-ranked one.
                .map { duplicates ->
                    duplicates.sortedWith(
                        compareByDescending<KnownPeer> { it.directReachable }
                            .thenByDescending { it.connected }
                            .thenBy { it.source }
                            .thenBy { it.label }
                    ).first()
                }
                .map { peer ->
                    PrototypePeerSnapshot(
                        nodeId = peer.nodeId,
                        label = peer.label,
                        source = peer.source,
                        directReachable = peer.directReachable,
                        connected = peer.connected,
                        lastSeenAtEpochMillis = peer.lastSeenAtEpochMillis,
                        wifiRssiDbm = peer.wifiSignalDbm,
                        latitude = peer.latitude,
                        longitude = peer.longitude,
                        headingDegrees = peer.headingDegrees,
                        roleCode = peer.roleCode,
                        gradient = peer.gradient,
                        routeToGateway = peer.routeToGateway,
                    )
                },
        )
    }

    private fun pruneKnownPeersLocked(now: Long) {
        // Connected peers never expire. Others expire after their window: a passive peer last seen
        // 100 s ago is kept (120 s window), while a directly reachable one is dropped (45 s
        // window).
        val expired = knownPeers.filterValues { peer ->
            !peer.connected && now - peer.lastSeenAtEpochMillis > peer.expiryMillis
        }.keys.toList()
        // The discovery index is trimmed even when nothing expired, so it always matches the table
        // minus the "unknown-" ids.
        if (expired.isEmpty()) {
            discoveryIdentityIndex.retainNodeIds(
                knownPeers.values.map { it.nodeId }.filterNot { it.startsWith("unknown-") }.toSet(),
            )
            return
        }
        expired.forEach { knownPeers.remove(it) }
        discoveryIdentityIndex.retainNodeIds(
            knownPeers.values.map { it.nodeId }.filterNot { it.startsWith("unknown-") }.toSet(),
        )
        // The revision is bumped and logged only when at least one entry was removed.
        bumpTopologyRevision()
        logDiagnostic("pruned ${expired.size} stale peer(s)")
    }

    private val KnownPeer.expiryMillis: Long
        get() = if (directReachable) PEER_STALE_WINDOW_MS else PASSIVE_PEER_STALE_WINDOW_MS

    /**
     * Null, blank or unknown ids are ignored. The last-seen time is reset, so the stale window
     * counts from the disconnect, and the source becomes the reason.
     */
    private fun markPeerDisconnectedLocked(peerNodeId: String?, reason: String, now: Long = System.currentTimeMillis()) {
        if (peerNodeId.isNullOrBlank()) {
            return
        }
        val existing = knownPeers[peerNodeId] ?: return
        knownPeers[peerNodeId] = existing.copy(
            connected = false,
            lastSeenAtEpochMillis = now,
            source = reason,
        )
    }

    /**
     * Every entry is kept but marked disconnected, and each one starts a fresh stale window from
     * now.
     */
    private fun markAllPeersDisconnectedLocked(reason: String, now: Long = System.currentTimeMillis()) {
        knownPeers.keys.toList().forEach { peerNodeId ->
            val existing = knownPeers[peerNodeId] ?: return@forEach
            knownPeers[peerNodeId] = existing.copy(
                connected = false,
                lastSeenAtEpochMillis = now,
                source = reason,
            )
        }
    }

    private fun upsertPassivePeerHint(viaNodeId: String, hint: PrototypePeerHint) {
        // A hint that fails normalization is ignored.
        val normalizedHint = hint.normalized() ?: return
        // Hints about this node itself or about the relaying node are dropped; the relay is
        // already known through its own socket.
        if (normalizedHint.nodeId == identity.nodeId || normalizedHint.nodeId == viaNodeId) {
            return
        }
        var topologyChanged = false
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val existing = knownPeers[normalizedHint.nodeId]
            // A gossip hint never overwrites a peer this device reaches directly.
            if (existing?.directReachable == true) {
                return
            }
            // Role and gradient are replaced outright by the hint. Location fields keep the old
            // values when the hint lacks them. Route and data version are only carried over.
            val updated = KnownPeer(
                nodeId = normalizedHint.nodeId,
                key = normalizedHint.nodeId,
                label = normalizedHint.label.takeIf(String::isNotBlank) ?: existing?.label ?: "C2R-${normalizedHint.nodeId.takeLast(8)}",
                deviceAddress = existing?.deviceAddress,
                source = "peer_gossip:${viaNodeId.takeLast(8)}",
                directReachable = false,
                connected = false,
                lastSeenAtEpochMillis = now,
                wifiSignalDbm = null,
                latitude = normalizedHint.latitude ?: existing?.latitude,
                longitude = normalizedHint.longitude ?: existing?.longitude,
                headingDegrees = normalizedHint.headingDegrees ?: existing?.headingDegrees,
                roleCode = normalizedHint.roleCode,
                gradient = normalizedHint.gradient,
                routeToGateway = existing?.routeToGateway.orEmpty(),
                advertisedDataVersion = existing?.advertisedDataVersion.orEmpty(),
            )
            topologyChanged = existing?.topologyIdentity() != updated.topologyIdentity()
            knownPeers[normalizedHint.nodeId] = updated
            publishKnownPeersLocked()
        }
        if (topologyChanged) {
            bumpTopologyRevision()
        }
    }

    /**
     * Returns at most four hints, excluding "unknown-" ids and this node. Connected peers come
     * first, then directly reachable ones.
     */
    private fun peerHintsForHello(): List<PrototypePeerHint> {
        return synchronized(lock) {
            knownPeers.values
                .asSequence()
                .filterNot { it.nodeId.startsWith("unknown-") || it.nodeId == identity.nodeId }
                .sortedWith(
                    compareByDescending<KnownPeer> { it.connected }
                        .thenByDescending { it.directReachable },
                )
                .map {
                    PrototypePeerHint(
                        nodeId = it.nodeId,
                        label = it.label,
                        roleCode = it.roleCode,
                        gradient = it.gradient,
                        latitude = it.latitude,
                        longitude = it.longitude,
                        headingDegrees = it.headingDegrees,
                    )
                }
                .take(4)
                .toList()
        }
    }

    /**
     * The hello body combines local metadata with the current data version and the peer hints,
     * taken at send time.
     */
    private fun helloFrame(): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.HELLO,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("hello"),
            body = localMetadata.copy(
                dataVersion = currentDataVersion(),
                peerHints = peerHintsForHello(),
            ).toWireBody(),
        )
    }

    /**
     * The body is the id of the message being acknowledged.
     */
    private fun receiptFrame(receivedMessageId: String): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.RECEIPT,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("receipt"),
            body = receivedMessageId,
        )
    }

    private fun readReceiptFrame(readMessageId: String): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.READ_RECEIPT,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("read"),
            body = readMessageId,
        )
    }

    /**
     * The frame id is the probe's own packet id rather than a fresh one.
     */
    private fun fieldProbeFrame(probe: PrototypeFieldTestProbePayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_PROBE,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = probe.packetId,
            body = PrototypeFieldTestWireCodec.encodeProbe(probe),
        )
    }

    private fun fieldProbeAckFrame(ack: PrototypeFieldTestProbeAckPayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_PROBE_ACK,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("field-ack"),
            body = PrototypeFieldTestWireCodec.encodeProbeAck(ack),
        )
    }

    private fun fieldServerAckFrame(ack: PrototypeFieldTestServerAckPayload): PrototypeDirectMessageFrame {
        return PrototypeDirectMessageFrame(
            type = PrototypeDirectMessageFrameType.FIELD_SERVER_ACK,
            senderNodeId = identity.nodeId,
            senderLabel = localLabel,
            createdAtEpochMillis = System.currentTimeMillis(),
            messageId = newMessageId("server-ack"),
            body = PrototypeFieldTestWireCodec.encodeServerAck(ack),
        )
    }

}
