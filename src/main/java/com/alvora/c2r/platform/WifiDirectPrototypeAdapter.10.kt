package com.alvora.c2r.platform

import android.content.Context
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(context: Context) : MeshRuntimeAdapter {
    private val identity = AndroidNodeIdentity(context.applicationContext)
    private val simpleV1Coordinator = SimpleV1PlatformCoordinator(context.applicationContext)
    private val lock = Any()
    private val knownPeers = linkedMapOf<String, KnownPeer>()

    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var scope: CoroutineScope? = null
    private var connectingDeviceAddress: String? = null
    private var lastGroupInfo: WifiP2pInfo? = null

    @Volatile
    private var simpleV1SessionRunning = false

    private val remoteSimpleV1Advertisements = linkedMapOf<String, SimpleV1Advertisement>()
    private val highestSimpleV1GenerationByBoot = linkedMapOf<String, Long>()

    // Boot ids superseded by a newer boot of the same node, mapped to when they may be forgotten.
    private val obsoleteSimpleV1Boots = linkedMapOf<String, Long>()

    private val simpleV1FieldTests = SimpleV1FieldTestQueue()

    @Volatile
    private var simpleV1Advertisement: SimpleV1Advertisement

    @Volatile
    private var activeSimpleV1Pair: ActiveSimpleV1Pair? = null

    @Volatile
    private var fieldTestReceiverEnabled: Boolean = false

    private fun acceptSimpleV1Advertisement(advertisement: SimpleV1Advertisement): Boolean = synchronized(lock) {
        val now = System.currentTimeMillis()
        // Expired tombstones are pruned on every call, so a superseded boot id is refused only for
        // its 120 s window.
        obsoleteSimpleV1Boots.entries.removeAll { (_, expiresAtMillis) -> expiresAtMillis <= now }
        if (advertisement.isWorkExpiredAt(now) ||
            advertisement.bootId in obsoleteSimpleV1Boots
        ) return false
        val previousBoot = remoteSimpleV1Advertisements[advertisement.nodeId]
        // A new boot id for a known node tombstones the old boot for 120 s, so late advertisements
        // from the previous boot are refused instead of replacing the newer one.
        if (previousBoot != null && previousBoot.bootId != advertisement.bootId) {
            obsoleteSimpleV1Boots[previousBoot.bootId] = now + 120_000L
        }
        // The generation is tracked per node and boot pair, such as "n1|b2", so a reboot may
        // restart its generations from a low value.
        val key = "${advertisement.nodeId}|${advertisement.bootId}"
        val highest = highestSimpleV1GenerationByBoot[key] ?: 0L
        // An equal generation is accepted again. Only a strictly older one is refused.
        if (advertisement.generation < highest) return false
        highestSimpleV1GenerationByBoot[key] = advertisement.generation
        remoteSimpleV1Advertisements[advertisement.nodeId] = advertisement
        true
    }

    private fun evaluateSimpleV1Pairing(
        remote: SimpleV1Advertisement,
        srcDevice: WifiP2pDevice,
        fieldAdmissionConfirmed: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val local = simpleV1Advertisement
        // A pair that is still open for the same ticket is left alone, so repeated advertisements
        // don't start a second connect.
        if (activeSimpleV1Pair?.let { it.request.ticketId == remote.ticketId && !it.completed } == true) return
        if (local.mode == SimpleV1AdvertisementMode.REQUEST &&
            remote.mode == SimpleV1AdvertisementMode.GRANT &&
            SimpleV1AdvertisementCodec.qAndGExactlyMatch(local, remote) &&
            !local.isWorkExpiredAt(now) &&
            !remote.isWorkExpiredAt(now) &&
            (!isSimpleV1FieldTestTicket(local.ticketId) ||
                simpleV1FieldTests.owns(requireNotNull(local.ticketId)))
        ) {
            // The local request matched a grant aimed at it, so this side connects as the
            // requester.
            val pair = ActiveSimpleV1Pair(local, remote, srcDevice.deviceAddress, true, now)
            activeSimpleV1Pair = pair
            connectAsSimpleV1Requester(srcDevice, pair)
            return
        }
        val fieldTest = remote.mode == SimpleV1AdvertisementMode.REQUEST &&
            isSimpleV1FieldTestTicket(remote.ticketId)
        if (fieldTest &&
            (!fieldTestReceiverEnabled ||
                remote.layer != SimpleV1AdvertisedLayer.DIRECT ||
                simpleV1FieldTests.hasWaitingWork())
        ) return
        // Admission is decided off the caller's thread. The re-entry with fieldAdmissionConfirmed
        // = true happens only when selectRadioDemand(true) returns null. Otherwise the field test
        // is reserved and the advertisement is recomputed.
        if (fieldTest && !fieldAdmissionConfirmed) {
            scope?.launch {
                if (simpleV1Coordinator.selectRadioDemand(true) == null) {
                    evaluateSimpleV1Pairing(remote, srcDevice, fieldAdmissionConfirmed = true)
                } else {
                    simpleV1FieldTests.reserveIfOperationalIdle(true, System.currentTimeMillis())
                    refreshSimpleV1AdvertisementDecision()
                }
            }
            return
        }

        if (remote.mode != SimpleV1AdvertisementMode.REQUEST ||
            remote.peerNodeId != identity.nodeId ||
            remote.isWorkExpiredAt(now) ||
            simpleV1SessionRunning ||
            lastGroupInfo?.groupFormed == true
        ) return
        val contenders = synchronized(lock) {
            remoteSimpleV1Advertisements.values.filter {
                it.mode == SimpleV1AdvertisementMode.REQUEST &&
                    it.peerNodeId == identity.nodeId &&
                    !it.isWorkExpiredAt(now)
            }
        }.toMutableList().apply {
            // The local request competes too, so a remote request is granted only if it sorts
            // ahead of this node's own pending request.
            if (local.mode == SimpleV1AdvertisementMode.REQUEST && !local.isWorkExpiredAt(now)) add(local)
        }
        val selected = contenders.minWithOrNull(simpleV1ProposalOrder) ?: return
        // A grant goes only to the first contender in simpleV1ProposalOrder. Every other request
        // is left waiting.
        if (selected != remote) return
        val grant = presenceAdvertisement(
            generation = nextSimpleV1AdvertisementGeneration(),
            mode = SimpleV1AdvertisementMode.GRANT,
            peerNodeId = remote.nodeId,
            ticketId = remote.ticketId,
            layer = remote.layer,
            overdue = remote.overdue,
            waitBucket = remote.waitBucket,
            pairKey = remote.pairKey,
            workRevision = remote.workRevision,
            workExpiresAtEpochMs = remote.workExpiresAtEpochMs,
        )
        activeSimpleV1Pair = ActiveSimpleV1Pair(remote, grant, srcDevice.deviceAddress, false, now)
        setSimpleV1Advertisement(grant)
        PrototypeMeshState.updateStatus(
            "Granted bounded sync to ${remote.nodeId.takeLast(8)}; waiting as group owner",
        )
    }

    private fun connectAsSimpleV1Requester(device: WifiP2pDevice, pair: ActiveSimpleV1Pair) {
        if (!hasWifiDirectPermission()) return
        if (lastGroupInfo?.groupFormed == true || connectingDeviceAddress != null) return
        val wifiManager = manager ?: return
        val wifiChannel = channel ?: return
        // This is set before connect() so overlapping calls return early. It is cleared here only
        // on failure.
        connectingDeviceAddress = device.deviceAddress
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
            // An intent of 0 asks to be the client, which leaves the granting side as group owner.
            groupOwnerIntent = 0
        }
        wifiManager.connect(
            wifiChannel,
            config,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    PrototypeMeshState.updateStatus("Connecting for bounded sync")
                }

                override fun onFailure(reason: Int) {
                    connectingDeviceAddress = null
                    // The identity check keeps a failure from clearing a newer pair that replaced
                    // this one.
                    if (activeSimpleV1Pair === pair) activeSimpleV1Pair = null
                    PrototypeMeshState.updateStatus("Wi-Fi Direct connect failed: $reason")
                }
            },
        )
    }

    /**
     * A missing or blank label falls back to the last 8 characters of the node id.
     */
    private fun displayLabelForNode(nodeId: String): String = synchronized(lock) {
        knownPeers[nodeId]?.label
    }?.takeIf { it.isNotBlank() } ?: nodeId.takeLast(8)
}
