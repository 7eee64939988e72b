package com.alvora.c2r.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.util.Log
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEvent
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import com.alvora.c2r.runtime.PrototypeDirectMessageCodec
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
@android.annotation.SuppressLint("MissingPermission")
class WifiDirectPrototypeAdapter(
    context: Context,
    private val opsRepository: PrototypeOpsRepository
) : MeshRuntimeAdapter {
    private val appContext = context.applicationContext
    private val lock = Any()
    private val sockets = linkedSetOf<Socket>()
    private val socketPeers = linkedMapOf<Socket, String>()

    private var eventSink: ((MeshRuntimeEvent) -> Unit)? = null
    private var scope: CoroutineScope? = null
    private var lastGroupInfo: WifiP2pInfo? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var serverSocket: ServerSocket? = null
    private var currentGeneration: Long = 0L

    companion object

    suspend fun markThreadRead(peerNodeId: String) {
        val readMessageIds = opsRepository.markInboundTextRead(peerNodeId)
        if (readMessageIds.isEmpty()) {
            return
        }
        // Snapshot the matching sockets under the lock so the blocking writes below run without
        // holding it.
        val targetSockets = synchronized(lock) {
            sockets.filter { socket ->
                !socket.isClosed && socketPeers[socket] == peerNodeId
            }
        }
        for (readMessageId in readMessageIds) {
            targetSockets.forEach { socket ->
                val write = runCatching {
                    writeFrame(socket, readReceiptFrame(readMessageId))
                }
                // A failed write closes that socket; any later receipts still try it, but
                // closeSocket then finds it untracked and publishes no second SESSION_CLOSED
                // event.
                if (write.isFailure) {
                    closeSocket(socket)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun writeFrame(socket: Socket, frame: PrototypeDirectMessageFrame) {
        val payload = PrototypeDirectMessageCodec.encode(frame).toByteArray(StandardCharsets.UTF_8)
        // Locking on the socket keeps frames written from different coroutines from interleaving
        // their bytes on the same stream.
        synchronized(socket) {
            socket.getOutputStream().write(payload)
            socket.getOutputStream().flush()
        }
    }

    private fun closeSocketsAndServer() {
        closePeerSockets("mesh_stop")
        runCatching { serverSocket?.close() }
    }

    private fun closePeerSockets(reason: String) {
        // Clear the tracking under the lock and close outside it, so a closeSocket running at the
        // same time finds nothing left to remove.
        val closing = synchronized(lock) {
            val snapshot = sockets.toList()
            sockets.clear()
            socketPeers.clear()
            markAllPeersDisconnectedLocked(reason)
            publishKnownPeersLocked()
            PrototypeMeshState.updateConnectedSocketCount(0)
            snapshot
        }
        closing.forEach { runCatching { it.close() } }
        // Skip the event when nothing was open, so stopping twice publishes nothing extra.
        if (closing.isNotEmpty()) {
            publishEvent(MeshRuntimeEventKind.SESSION_CLOSED, "prototype sockets closed: $reason")
            logDiagnostic("closed ${closing.size} peer socket(s): $reason")
        }
    }

    private fun closeSocket(socket: Socket) {
        val peerNodeId: String?
        val remainingCount: Int
        // wasTracked is false when the socket was already removed, which keeps repeated closes
        // from publishing duplicate events.
        val wasTracked = synchronized(lock) {
            val removed = sockets.remove(socket)
            peerNodeId = socketPeers.remove(socket)
            // Only mark the peer disconnected when no other socket still belongs to it.
            if (socketPeers.values.none { it == peerNodeId }) {
                markPeerDisconnectedLocked(peerNodeId, "prototype_socket_closed")
            }
            publishKnownPeersLocked()
            remainingCount = sockets.size
            PrototypeMeshState.updateConnectedSocketCount(remainingCount)
            removed
        }
        runCatching { socket.close() }
        if (wasTracked) {
            publishEvent(MeshRuntimeEventKind.SESSION_CLOSED, "prototype socket closed")
        }
        logDiagnostic(
            when {
                // Only the last 8 characters of the peer id go into the log.
                peerNodeId.isNullOrBlank() -> "prototype socket closed; remaining=$remainingCount"
                else -> "prototype socket closed for ${peerNodeId.takeLast(8)}; remaining=$remainingCount"
            }
        )
        // The last tracked socket is gone, so the Wi-Fi Direct group can be released.
        if (wasTracked && remainingCount == 0) {
            // closeSocket is not suspending, so the release runs in the adapter scope; with no
            // scope it is skipped.
            scope?.launch {
                releaseIdleWifiDirectGroup()
            }
        }
    }

    private suspend fun releaseIdleWifiDirectGroup() {
        val localManager = manager ?: return
        val activeChannel = channel ?: return
        val groupInfo = lastGroupInfo ?: return
        // Nothing to release unless the last known group info says a group was formed.
        if (!groupInfo.groupFormed) {
            return
        }
        // The release call runs on the main dispatcher; immediate avoids a redispatch when already
        // on main.
        withContext(Dispatchers.Main.immediate) {
            releaseWifiDirectGroupOnMain(localManager, activeChannel, this@WifiDirectPrototypeAdapter)
        }
    }

    private fun rememberSocketPeer(socket: Socket, peerNodeId: String) {
        synchronized(lock) {
            socketPeers[socket] = peerNodeId
        }
    }

    /**
     * Turns a WifiP2pManager ActionListener callback into a suspend call that fails with the
     * operation name and reason code.
     */
    private suspend fun awaitWifiAction(
        operation: String,
        start: (WifiP2pManager.ActionListener) -> Unit
    ) {
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                start(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        // The isActive check drops a callback that arrives after cancellation or
                        // after a first resume.
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    }

                    override fun onFailure(reason: Int) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IllegalStateException("$operation failed: $reason")
                            )
                        }
                    }
                })
            } catch (security: SecurityException) {
                // A SecurityException thrown while starting the action is rethrown to the caller
                // through the continuation.
                if (continuation.isActive) {
                    continuation.resumeWithException(security)
                }
            }
        }
    }

    /**
     * API 33 and later gate Wi-Fi Direct on NEARBY_WIFI_DEVICES; older releases use fine location.
     */
    private fun hasWifiDirectPermission(): Boolean = if (Build.VERSION.SDK_INT >= 33) {
        appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * With no sink set, the event is dropped; detail is capped at 160 characters.
     */
    private fun publishEvent(kind: MeshRuntimeEventKind, detail: String) {
        eventSink?.invoke(
            MeshRuntimeEvent(
                generationId = currentGeneration,
                adapterId = id,
                kind = kind,
                detail = detail.take(160)
            )
        )
    }

    private fun logDiagnostic(message: String) {
        Log.i("FloodMeshC2RMesh", message.take(160))
    }

    private fun wifiP2pReasonName(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "ERROR($reason)"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED($reason)"
        WifiP2pManager.BUSY -> "BUSY($reason)"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS($reason)"
        else -> "UNKNOWN($reason)"
    }

    private fun connectFailureCooldownMillis(reason: Int): Long = when (reason) {
        // BUSY backs off for 20 s, every other reason for 12 s.
        WifiP2pManager.BUSY -> 20_000L
        else -> 12_000L
    }

    /**
     * Produces "<prefix>-<epoch millis>-<first 8 characters of a random UUID>".
     */
    private fun newMessageId(prefix: String = "msg"): String =
        "$prefix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"

    // Returns the current Wi-Fi RSSI, or null when unavailable or outside -127..0 dBm.
    private fun currentWifiRssiDbm(): Int? {
        val wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        // A throwing or missing connectionInfo yields null.
        val rawRssi = runCatching { wifiManager.connectionInfo?.rssi }.getOrNull() ?: return null
        return rawRssi.takeIf { it in -127..0 }
    }

}
