package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import java.net.Socket

class WifiDirectPrototypeAdapter(
    context: Context,
) : MeshRuntimeAdapter {
    private val opsRepository = PrototypeOpsRepository(context.applicationContext)
    private val lock = Any()
    private val sockets = mutableSetOf<Socket>()
    private val socketPeers = mutableMapOf<Socket, String>()

    // Sends queued frames to the open sockets (only the record's peer for directed kinds)
    // and records each send result in the ops repository.
    private suspend fun flushPendingFrames(
        excludedSocket: Socket? = null,
        showNoPeerMessage: Boolean = false,
    ): PrototypeSendResult {
        val pending = opsRepository.pendingFramesForFlush(24)
        if (pending.isEmpty()) {
            return PrototypeSendResult.Sent(socketCount = 0, recordCount = 0)
        }

        // Snapshot taken under the lock so the blocking writes below run without holding it.
        val currentSockets = synchronized(lock) {
            sockets.filter { it != excludedSocket && !it.isClosed }.toList()
        }
        var socketWrites = 0
        var recordsSent = 0
        if (currentSockets.isEmpty()) {
            if (showNoPeerMessage) {
                maybeConnectToGroupOwner()
                PrototypeMeshState.addMessage(
                    PrototypeMessageSnapshot(
                        direction = PrototypeMessageDirection.SYSTEM,
                        peerNodeId = "mesh",
                        text = "Queued locally; no connected C2R peer socket yet",
                        date = System.currentTimeMillis(),
                        kindLabel = "QUEUE",
                        statusLabel = "QUEUED",
                    ),
                )
            }
            return PrototypeSendResult.NoConnectedPeer
        }

        for (queued in pending) {
            // Only these kinds are directed to the record's last peer; every other kind goes to
            // all current sockets.
            val targetNodeId = queued.record.lastPeerNodeId.takeIf {
                queued.record.kindCode in setOf("TEXT", "MISSION_ASSIGNMENT", "MISSION_STATUS")
            }
            val destinations = if (targetNodeId == null) {
                currentSockets
            } else {
                synchronized(lock) {
                    currentSockets.filter { socketPeers[it] == targetNodeId }
                }
            }
            if (destinations.isEmpty()) {
                // Mission records with no reachable peer are skipped without a failure mark, so
                // they stay pending for a later flush.
                if (queued.record.kindCode in setOf("MISSION_ASSIGNMENT", "MISSION_STATUS")) {
                    continue
                }
                // A socket whose peer id is still unknown might belong to the target, so the
                // record waits instead of failing.
                val hasUnknownSocket = synchronized(lock) {
                    targetNodeId != null && currentSockets.any { socketPeers[it] == null }
                }
                if (hasUnknownSocket) {
                    continue
                }
                val reason = targetNodeId
                    ?.let { "target peer is not connected: ${it.takeLast(8)}" }
                    ?: "no connected C2R peer socket"
                opsRepository.markSendFailed(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    errorMessage = reason,
                )
                continue
            }

            var recordSockets = 0
            destinations.forEach { socket ->
                runCatching {
                    writeFrame(socket, queued.frame)
                    recordSockets++
                    socketWrites += 1
                }.onFailure {
                    // A failed write closes that socket; the record fails only if every
                    // destination rejected it.
                    closeSocket(socket)
                }
            }

            if (recordSockets > 0) {
                opsRepository.markSentToPeer(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    socketCount = recordSockets,
                )
                // Set of peer ids, so a peer reached over several sockets is marked shared once.
                synchronized(lock) {
                    destinations.mapNotNull { socketPeers[it] }.toSet()
                }.forEach { peerNodeId ->
                    markLocalVersionShared(peerNodeId)
                }
                recordsSent += 1
            } else {
                opsRepository.markSendFailed(
                    recordId = queued.record.recordId,
                    peerNodeId = targetNodeId,
                    errorMessage = "all connected sockets rejected the frame write",
                )
            }
        }

        if (recordsSent > 0) {
            publishEvent(
                MeshRuntimeEventKind.MESSAGE_SENT,
                "prototype queue flushed: $recordsSent record(s), $socketWrites socket write(s)",
            )
            return PrototypeSendResult.Sent(
                socketCount = socketWrites,
                recordCount = recordsSent,
            )
        }
        // Reached when sockets existed but no record was written to any of them.
        PrototypeMeshState.updateConnectedSocketCount(0)
        return PrototypeSendResult.NoConnectedPeer
    }

    companion object
}
