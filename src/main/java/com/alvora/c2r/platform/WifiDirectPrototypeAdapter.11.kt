package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.WorstLinkClass
import com.alvora.c2r.platform.simplev1.SimpleV1DirectNeighborObservation
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiDirectPrototypeAdapter(
    internal val identity: AndroidNodeIdentity,
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator,
    private val exitRoutes: SimpleV1ExitRouteController,
) : MeshRuntimeAdapter {
    private val lock = Any()
    internal var scope: CoroutineScope? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var advertisedLocalService: WifiP2pDnsSdServiceInfo? = null
    /**
     * Read under lock, since discovery callbacks look up labels here.
     */
    private val knownPeers = LinkedHashMap<String, KnownPeer>()

    /**
     * Read from discovery callbacks and coroutines without holding the lock.
     */
    @Volatile
    private var simpleV1Advertisement = SimpleV1Advertisement(generation = 0L)

    private suspend fun refreshLocalServiceAdvertisement() {
        // Without the permission, the current service stays advertised unchanged.
        if (!hasWifiDirectPermission()) {
            logDiagnostic("advertisement refresh skipped: missing Wi-Fi Direct permission")
            return
        }
        val p2pManager = manager ?: return
        val p2pChannel = channel ?: return
        val replacement = localServiceInfo()
        // The remove, the add and the field update run together on the main dispatcher.
        withContext(Dispatchers.Main.immediate) {
            advertisedLocalService?.let { current ->
                // Best effort: a failed removal does not stop the refreshed service from being added.
                runCatching {
                    awaitWifiAction("remove stale local C2R service") { listener ->
                        p2pManager.removeLocalService(p2pChannel, current, listener)
                    }
                }
            }
            awaitWifiAction("add refreshed local C2R service") { listener ->
                p2pManager.addLocalService(p2pChannel, replacement, listener)
            }
            // Set only after the add completes, so the next refresh removes the service actually
            // registered.
            advertisedLocalService = replacement
        }
        logDiagnostic(
            "advertisement refreshed: mode=${simpleV1Advertisement.mode.wireValue}, " +
                    "peer=${simpleV1Advertisement.peerNodeId?.takeLast(8) ?: "none"}, " +
                    "gen=${simpleV1Advertisement.generation}"
        )
    }

    private fun registerDnsSdListeners(p2pManager: WifiP2pManager, p2pChannel: WifiP2pManager.Channel) {
        p2pManager.setDnsSdResponseListeners(
            p2pChannel,
            { _, registrationType, srcDevice ->
                if (registrationType!!.contains("_alvora._tcp")) {
                    upsertPeer(srcDevice!!, null, srcDevice.deviceName, "wifi_direct_found", false)
                    publishEvent(MeshRuntimeEventKind.PEER_PROVISIONAL, "Wi-Fi Direct service device found")
                    logDiagnostic("wifi-direct service device found")
                }
            },
            { _, txtRecordMap, srcDevice ->
                runCatching { SimpleV1AdvertisementCodec.decode(txtRecordMap!!) }.onSuccess { advertisement ->
                    // Our own advertisement is ignored.
                    val nodeId = advertisement.nodeId.takeUnless { it == identity.nodeId.value }
                        ?: return@onSuccess
                    // A rejected advertisement leaves the peer list, exit routes and pairing
                    // untouched.
                    if (!acceptSimpleV1Advertisement(advertisement)) {
                        return@onSuccess
                    }
                    val existingLabel = synchronized(lock) { knownPeers[nodeId]?.label }
                    // A non-blank label already known for this node wins; otherwise the last 8
                    // characters of the node id are used.
                    val label = existingLabel?.takeUnless { it.isBlank() } ?: nodeId.takeLast(8)
                    val roleCode = toLegacyRoleCode(advertisement.role, advertisement.gradient)
                    // Null for a non-W gradient, which the log below reports as "B".
                    val gradient = (advertisement.gradient as? SimpleV1AdvertisedGradient.W)?.hopCount
                    upsertPeer(
                        srcDevice!!,
                        nodeId,
                        label,
                        "alvora_service_seen",
                        false,
                        roleCode,
                        gradient,
                        advertisement.workRevision?.toString() ?: ""
                    )
                    observeExitAdvertisement(advertisement)
                    publishEvent(MeshRuntimeEventKind.C2R_SERVICE_DISCOVERED, "C2R service discovered")
                    logDiagnostic(
                        "c2r service discovered: ${nodeId.takeLast(8)}, rank=${gradient?.let { "W$it" } ?: "B"}"
                    )
                    // Pairing is evaluated only after the peer entry and exit label reflect this
                    // advertisement.
                    evaluateSimpleV1Pairing(advertisement, srcDevice)
                }
            }
        )
    }

    private fun observeExitAdvertisement(advertisement: SimpleV1Advertisement) {
        val now = EpochMillis(System.currentTimeMillis())
        val gradient = advertisement.gradient as? SimpleV1AdvertisedGradient.W
        if (gradient != null && !advertisement.isRouteExpiredAt(now.value)) {
            // An unrecognised worst-link-class value returns here without removing the neighbor,
            // so any route already learned from this node is kept.
            val linkClass = WorstLinkClass.entries.firstOrNull {
                it.orderedValue == advertisement.worstLinkClass
            } ?: return
            // A missing exit, epoch, sequence or expiry field makes requireNotNull throw inside
            // runCatching, so the advertisement is dropped and any earlier label for this neighbor
            // is kept.
            val label = runCatching {
                ExitLabel(
                    NodeId(advertisement.nodeId),
                    NodeId(requireNotNull(advertisement.exitNodeId)),
                    GatewayEpoch(requireNotNull(advertisement.exitEpoch)),
                    gradient.hopCount,
                    advertisement.parentNodeId?.let { NodeId(it) },
                    linkClass,
                    requireNotNull(advertisement.routeSequence),
                    EpochMillis(requireNotNull(advertisement.routeExpiresAtEpochMs)),
                )
            }.getOrNull() ?: return
            // The neighbor observation lives at most 45 s past now, or until the label expires if sooner.
            exitRoutes.observeNeighborExitLabel(
                SimpleV1DirectNeighborObservation(
                    label,
                    WorstLinkClass.UNKNOWN,
                    EpochMillis(minOf(label.expiresAt.value, 45_000L + now.value)),
                ),
                now,
            )
            publishExitRouteProjection(now)
            // With no scope, pending routes are not reconciled and the advertisement decision is
            // not refreshed after this label.
            scope?.launch {
                simpleV1Coordinator.reconcilePendingRoutes()
                refreshSimpleV1AdvertisementDecision()
            }
            // Keeps the accepted label from falling through to the removal below.
            return
        }
        // Reached when the advertised gradient is not W or the route has expired at now; the
        // neighbor's exit route is withdrawn.
        exitRoutes.removeDirectNeighbor(NodeId(advertisement.nodeId), now)
        publishExitRouteProjection(now)
    }

    companion object
}
