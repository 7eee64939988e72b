package com.alvora.c2r.platform

import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class WifiDirectPrototypeAdapter : MeshRuntimeAdapter {
  private var manager: WifiP2pManager? = null
  private var channel: Channel? = null
  private var scope: CoroutineScope? = null
  private var serverSocket: ServerSocket? = null

  @Volatile private var activeGoElection: ActiveGoElection? = null

  @Volatile private var activeSimpleV1Pair: ActiveSimpleV1Pair? = null

  @Volatile private var simpleV1SessionRunning = false

  @Volatile private var connectCooldownUntilEpochMillis = 0L

  private var connectingDeviceAddress: String? = null

  private var connectingToGroupOwner = false

  private var lastGroupInfo: WifiP2pInfo? = null

  private fun connectAsElectedGroupOwner(device: WifiP2pDevice, election: ActiveGoElection) {
    if (!hasWifiDirectPermission()) {
      activeGoElection = null
      PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
      return
    }
    val p2pManager = manager ?: return
    val p2pChannel = channel ?: return
    connectingDeviceAddress = device.deviceAddress
    val config =
      WifiP2pConfig().apply {
        deviceAddress = device.deviceAddress
        wps.setup = WpsInfo.PBC
        groupOwnerIntent = 15
      }
    p2pManager.connect(
      p2pChannel,
      config,
      object : ActionListener {
        override fun onSuccess() {
          PrototypeMeshState.updateStatus("Elected group owner; Wi-Fi Direct connection requested")
          logDiagnostic("wifi-direct owner connect requested: ${election.remoteNodeId.takeLast(8)}")
        }

        override fun onFailure(reason: Int) {
          connectingDeviceAddress = null
          activeGoElection = null
          connectCooldownUntilEpochMillis = System.currentTimeMillis() + connectFailureCooldownMillis(reason)
          PrototypeMeshState.updateStatus(
            "Wi-Fi Direct connect request failed",
            "connect failed: ${wifiP2pReasonName(reason)}",
          )
          logDiagnostic("wifi-direct connect failed: ${wifiP2pReasonName(reason)}")
        }
      },
    )
  }

  private suspend fun recoverExpiredGoElection() {
    val simplePair = activeSimpleV1Pair
    val simpleNow = System.currentTimeMillis()
    if (simplePair != null && !simplePair.isActive(simpleNow) && !simpleV1SessionRunning) {
      activeSimpleV1Pair = null
      connectingDeviceAddress = null
      connectCooldownUntilEpochMillis = simpleNow + 12_000L
      manager?.let { p2pManager ->
        channel?.let { p2pChannel ->
          withContext(Dispatchers.Main.immediate) {
            p2pManager.cancelConnect(p2pChannel, null)
          }
        }
      }
      refreshSimpleV1AdvertisementDecision()
    }
    val election = activeGoElection ?: return
    val now = System.currentTimeMillis()
    if (election.isActive(now)) {
      return
    }
    activeGoElection = null
    connectingDeviceAddress = null
    connectCooldownUntilEpochMillis = now + 12_000L
    manager?.let { p2pManager ->
      channel?.let { p2pChannel ->
        withContext(Dispatchers.Main.immediate) {
          p2pManager.cancelConnect(p2pChannel, null)
        }
      }
    }
    PrototypeMeshState.updateStatus(
      "Wi-Fi Direct negotiation timed out; cooling down",
      "group negotiation timeout",
    )
    logDiagnostic("go election timed out: ${election.remoteNodeId.takeLast(8)}; cooldown=12s")
  }

  private suspend fun maybeConnectToGroupOwner() {
    val info = lastGroupInfo ?: return
    if (!info.groupFormed || info.isGroupOwner) {
      return
    }
    connectToGroupOwner(info)
  }

  private suspend fun connectToGroupOwner(info: WifiP2pInfo) {
    if (connectingToGroupOwner) {
      return
    }
    connectingToGroupOwner = true
    try {
      withContext(Dispatchers.IO) {
        openGroupOwnerSocket(info)
      }
      PrototypeMeshState.updateStatus("C2R prototype socket connected")
      publishEvent(MeshRuntimeEventKind.SESSION_AUTHENTICATED, "prototype socket connected")
      logDiagnostic("prototype socket connected to group owner")
    } catch (failure: Throwable) {
      PrototypeMeshState.updateStatus("Waiting for C2R peer socket", failure.message?.take(160) ?: "socket connect failed")
      logDiagnostic("prototype socket connect failed: ${failure.message?.take(160)}")
    } finally {
      connectingToGroupOwner = false
    }
  }

  // Accepts peer sockets until the scope is cancelled or accept() fails.
  private suspend fun acceptLoop() {
    val server = serverSocket ?: return
    while (scope?.isActive == true) {
      val socket =
        runCatching { server.accept() }
          .getOrElse {
            return
          }
      registerSocket(socket)
      PrototypeMeshState.updateStatus("C2R peer socket accepted")
      publishEvent(MeshRuntimeEventKind.SESSION_AUTHENTICATED, "prototype socket accepted")
      logDiagnostic("prototype socket accepted")
    }
  }

  companion object
}
