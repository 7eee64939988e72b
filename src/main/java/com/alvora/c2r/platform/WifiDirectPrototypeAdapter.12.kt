package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(
  private val context: Context,
  private val identity: AndroidNodeIdentity,
  private val exitRoutes: SimpleV1ExitRouteController
) : MeshRuntimeAdapter {

  /**
   * The receiver is registered on the application context so its lifetime is not tied to the
   * passed-in context.
   */
  private val appContext = context.applicationContext
  private val lock = Any()

  private var scope: CoroutineScope? = null
  private var manager: WifiP2pManager? = null
  private var channel: WifiP2pManager.Channel? = null
  private var receiver: BroadcastReceiver? = null
  private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
  private val knownPeers = LinkedHashMap<String, KnownPeer>()

  private var lastGroupInfo: WifiP2pInfo? = null
  private val peerSyncLedger = LinkedHashMap<String, PeerSyncLedger>()
  @Volatile private var activeGoElection: ActiveGoElection? = null
  @Volatile private var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
  @Volatile private var connectCooldownUntilEpochMillis: Long = 0
  private var connectingDeviceAddress: String? = null
  private var connectingToGroupOwner = false
  @Volatile private var localMetadata: PrototypeNodeMetadata

  private fun publishExitRouteProjection(now: Long) {
    val snapshot = exitRoutes.snapshot(now)
    val local = snapshot.localLabel
    val rescueCode = localMetadata.rescueCodeAccepted
    // Branch order matters: the w == 0 checks come before the rescue-only check. Examples: w=0
    // with rescue code gives "rescue_gateway", w=3 without it gives "normal_w3", and no label
    // without rescue code gives "normal_b".
    val modeClass = when {
      local != null && local.w == 0 && rescueCode -> "rescue_gateway"
      local != null && local.w == 0 -> "gateway"
      rescueCode -> "rescue"
      local != null -> "normal_w${local.w}"
      else -> "normal_b"
    }
    PrototypeMeshState.updateLocalRoute(
      PrototypeNodeRouteSnapshot(
        modeClass = modeClass,
        exitW = local?.w,
        adjacentExitIds = snapshot.selectedParent?.parentNodeId?.let(::listOf).orEmpty(),
        gatewayActive = local?.w == 0,
        rescueCodeAccepted = rescueCode
      )
    )
  }

  private fun registerReceiver() {
    val filter = IntentFilter().apply {
      addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
      addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
      addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
    }
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
            val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
            val enabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
            PrototypeMeshState.updateWifiDirectAvailability(enabled)
            if (enabled) {
              logDiagnostic("wifi-direct radio enabled")
              // Rediscovery runs only if a service request was set up; before that there is
              // nothing to rediscover.
              if (serviceRequest != null) scope?.launch { discoverAfterRadioEnabled() }
            } else {
              // Radio off resets group, connect and election state. The cooldown goes to 0 so a
              // connect can be tried as soon as the radio returns.
              lastGroupInfo = null
              connectingToGroupOwner = false
              connectingDeviceAddress = null
              activeGoElection = null
              connectCooldownUntilEpochMillis = 0
              closePeerSockets("wifi_direct_disabled")
              PrototypeMeshState.updateGroup(false, null)
              PrototypeMeshState.updateStatus("Wi-Fi Direct is disabled", "Android Wi-Fi Direct radio disabled")
              logDiagnostic("wifi-direct radio disabled; peer sockets closed")
            }
          }
          WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> requestPeers()
          WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> handleConnectionChanged(intent)
        }
      }
    }
    // From Android 13 a runtime receiver must declare its export state. NOT_EXPORTED keeps other
    // apps from sending these actions to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.registerReceiver(receiver, filter)
    }
  }

  @SuppressLint("MissingPermission")
  private fun requestPeers() {
    val m = manager ?: return
    val ch = channel ?: return
    if (!hasWifiDirectPermission()) {
      PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
      return
    }
    requestPeersWithPermission(m, ch)
  }

  @SuppressLint("MissingPermission")
  private fun requestPeersWithPermission(m: WifiP2pManager, ch: WifiP2pManager.Channel) {
    m.requestPeers(ch) { peers ->
      var matched = 0
      // Only platform peers whose address matches an already known C2R peer, ignoring case, are
      // upserted. The lock covers just the lookup, not the upsert.
      peers.deviceList.forEach { device ->
        val knownC2rDevice = synchronized(lock) {
          knownPeers.values.any { it.deviceAddress.equals(device.deviceAddress, ignoreCase = true) }
        }
        if (knownC2rDevice) {
          matched += 1
          upsertPeer(device, null, device.deviceName, "wifi_direct_found", false)
        }
      }
      pruneAndPublishKnownPeers()
      if (matched > 0) logDiagnostic("wifi-direct requestPeers returned $matched device(s)")
    }
  }

  @SuppressLint("MissingPermission")
  private fun handleConnectionChanged(intent: Intent) {
    // The typed getParcelableExtra overload exists only from Android 13; older releases use the
    // deprecated untyped one.
    val networkInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO, NetworkInfo::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
    }
    // A disconnect while a GO election or SimpleV1 pair is still active is taken as part of the
    // role negotiation, so group state and sockets are kept and only the status changes.
    if (networkInfo != null && !networkInfo.isConnected) {
      val now = System.currentTimeMillis()
      val electionActive = activeGoElection?.isActive(now) == true
      val simpleV1Active = activeSimpleV1Pair?.isActive(now) == true
      if (electionActive || simpleV1Active) {
        PrototypeMeshState.updateStatus("Negotiating Wi-Fi Direct group roles")
        return
      }
      lastGroupInfo = null
      connectingToGroupOwner = false
      connectingDeviceAddress = null
      activeGoElection = null
      activeSimpleV1Pair = null
      closePeerSockets("wifi_direct_group_disconnected")
      PrototypeMeshState.updateGroup(false, null)
      PrototypeMeshState.updateStatus("Wi-Fi Direct group disconnected")
      scope?.launch { refreshServiceDiscovery("group_disconnected", force = true) }
      logDiagnostic("wifi-direct group disconnected; sockets closed and discovery requested")
      return
    }

    val m = manager ?: return
    val ch = channel ?: return
    m.requestConnectionInfo(ch) { info ->
      lastGroupInfo = info
      // Ownership is reported only for a formed group; otherwise it is null rather than a
      // meaningless false.
      PrototypeMeshState.updateGroup(info.groupFormed, if (info.groupFormed) info.isGroupOwner else null)
      if (!info.groupFormed) {
        val electionActive = activeGoElection?.isActive(System.currentTimeMillis()) == true
        if (electionActive) {
          PrototypeMeshState.updateStatus("Negotiating Wi-Fi Direct group roles")
        } else {
          PrototypeMeshState.updateStatus("Discovering C2R Wi-Fi Direct peers")
          scope?.launch { discoverPeersAfterDrop() }
        }
        return@requestConnectionInfo
      }

      // Once a group forms, the election and cooldown are cleared so a later disconnect can start
      // a new one. The captured election is used only for the log line.
      val election = activeGoElection
      activeGoElection = null
      connectingDeviceAddress = null
      connectCooldownUntilEpochMillis = 0

      val simpleV1Pair = activeSimpleV1Pair
      if (simpleV1Pair != null) {
        // A local requester must join as client and a remote requester's target must be owner. Any
        // other pairing drops the pair and starts a fresh bounded sync instead of using this
        // group.
        val roleMatches = when {
          simpleV1Pair.requesterLocal && info.isGroupOwner -> false
          !simpleV1Pair.requesterLocal && !info.isGroupOwner -> false
          else -> true
        }
        if (!roleMatches) {
          PrototypeMeshState.updateStatus("Wi-Fi Direct role mismatch; retrying bounded sync", "target must be group owner")
          activeSimpleV1Pair = null
          scope?.launch { retryBoundedSync() }
          return@requestConnectionInfo
        }
      }
      PrototypeMeshState.updateStatus(
        if (info.isGroupOwner) "Wi-Fi Direct group owner; waiting for peer socket"
        else "Wi-Fi Direct group joined; connecting to owner"
      )
      // A local requester that joined as client drives the connection to the group owner.
      if (!info.isGroupOwner && simpleV1Pair?.requesterLocal == true) {
        scope?.launch { connectAsClient(info) }
      }
      logDiagnostic(
        buildString {
          append(if (info.isGroupOwner) "wifi-direct group formed as owner" else "wifi-direct group formed as client")
          if (election != null) append("; elected=${election.localRole.name.lowercase()}")
        }
      )
    }
  }

  @SuppressLint("MissingPermission")
  private fun negotiateGroupRole(
    srcDevice: WifiP2pDevice,
    remote: WifiDirectElectionCandidate,
    remoteDataVersion: String
  ) {
    val now = System.currentTimeMillis()
    // Guards run cheapest first: no election while a group exists, during cooldown, when both data
    // versions are already synced with this peer, or while another election has not expired.
    if (lastGroupInfo?.groupFormed == true) return
    if (now < connectCooldownUntilEpochMillis) return
    if (!shouldSyncWithPeer(remote.nodeId, remoteDataVersion)) return
    if (activeGoElection?.isActive(now) == true) return
    val local = WifiDirectElectionCandidate(
      nodeId = identity.nodeId,
      roleCode = localMetadata.roleCode,
      gradient = localMetadata.gradient,
      electionKey = WifiDirectGoElectionPolicy.advertisedElectionKey(identity.nodeId)
    )
    val decision = WifiDirectGoElectionPolicy.decide(local, remote)
    val election = ActiveGoElection(
      expectedClientNodeId = remote.nodeId,
      expectedClientDeviceAddress = srcDevice.deviceAddress,
      localRole = decision.localRole,
      remoteDataVersion = remoteDataVersion,
      startedAtEpochMillis = now
    )
    activeGoElection = election
    logDiagnostic("go election ${remote.nodeId.takeLast(8)}: local=${decision.localRole.name.lowercase()}, ${decision.reason}")
    // An elected client starts no connect of its own and waits for the remote side.
    if (decision.localRole == WifiDirectNegotiatedRole.CLIENT) {
      PrototypeMeshState.updateStatus("Elected Wi-Fi Direct client; waiting for ${remote.nodeId.takeLast(8)}")
      return
    } else {
      connectAsElectedGroupOwner(srcDevice, election)
    }
  }

  private fun shouldSyncWithPeer(remoteNodeId: String, remoteDataVersion: String): Boolean {
    // The remote version is cleaned first so it compares in the same form the ledger stores.
    val normalizedRemote = cleanDataVersion(remoteDataVersion)
    val needsSync = synchronized(lock) {
      val ledger = peerSyncLedger[remoteNodeId]
      WifiDirectSyncDemandPolicy.needsSync(
        currentLocalVersion = currentDataVersion(),
        currentRemoteVersion = normalizedRemote,
        lastLocalVersionSentToPeer = ledger?.lastLocalDataVersion,
        lastRemoteVersionSyncedWithPeer = ledger?.lastRemoteDataVersion
      )
    }
    return needsSync
  }

  private fun markPeerSyncComplete(remoteNodeId: String, remoteDataVersion: String) {
    synchronized(lock) {
      peerSyncLedger[remoteNodeId] = PeerSyncLedger(
        lastRemoteDataVersion = cleanDataVersion(remoteDataVersion),
        lastLocalDataVersion = currentDataVersion()
      )
      // Caps the ledger at 128 peers. A LinkedHashMap keeps first-insertion order, and re-putting
      // an existing key does not move it, so the peer inserted earliest is evicted first.
      while (peerSyncLedger.size > 128) {
        peerSyncLedger.keys.firstOrNull()?.let(peerSyncLedger::remove)
      }
    }
    logDiagnostic("sync versions current with ${remoteNodeId.takeLast(8)}: local=${currentDataVersion()}, remote=${cleanDataVersion(remoteDataVersion)}")
  }

  private fun markLocalVersionShared(remoteNodeId: String) {
    synchronized(lock) {
      val previous = peerSyncLedger[remoteNodeId]
      val knownRemoteVersion = knownPeers[remoteNodeId]?.advertisedDataVersion.orEmpty()
      // Records the local version just sent and keeps the last synced remote version. With no
      // earlier entry, it falls back to the peer's advertised version.
      peerSyncLedger[remoteNodeId] = PeerSyncLedger(
        lastRemoteDataVersion = previous?.lastRemoteDataVersion ?: cleanDataVersion(knownRemoteVersion),
        lastLocalDataVersion = currentDataVersion()
      )
    }
  }
}
