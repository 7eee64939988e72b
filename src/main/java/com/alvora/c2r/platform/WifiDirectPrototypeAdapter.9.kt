package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WifiDirectPrototypeAdapter : MeshRuntimeAdapter {
    internal lateinit var scope: CoroutineScope
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    internal val identity: AndroidNodeIdentity
    @Volatile internal lateinit var localMetadata: PrototypeNodeMetadata
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator
    private val exitRoutes: SimpleV1ExitRouteController
    private val simpleV1BootId: String
    private var simpleV1AdvertisementGeneration = 0L
    @Volatile private var simpleV1Advertisement: SimpleV1Advertisement
    @Volatile private var simpleV1SessionRunning = false
    @Volatile internal var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
    internal var lastGroupInfo: WifiP2pInfo? = null
    private var lastDiscoveryRequestAtEpochMillis = 0L
    @Volatile internal var connectCooldownUntilEpochMillis = 0L
    @Volatile internal var activeGoElection: ActiveGoElection? = null
    private val simpleV1FieldTests: SimpleV1FieldTestQueue

    private suspend fun discoveryRefreshLoop() {
        while (true) {
            // With the 12 s throttle in refreshServiceDiscovery, this unforced pass goes through
            // unless another refresh ran within the last 12 s.
            delay(15_000L)
            // Runs before refreshServiceDiscovery, which returns early while activeGoElection is
            // active.
            recoverExpiredGoElection()
            pruneAndPublishKnownPeers()
            refreshSimpleV1AdvertisementDecision()
            refreshServiceDiscovery(reason = "periodic", force = false)
            maybeConnectToGroupOwner()
        }
    }

    internal suspend fun refreshServiceDiscovery(reason: String, force: Boolean) {
        val p2pManager = manager ?: return
        val p2pChannel = channel ?: return

        if (!hasWifiDirectPermission()) {
            PrototypeMeshState.updateStatus("Wi-Fi Direct permission is missing", "permission missing")
            logDiagnostic("discovery refresh skipped: missing Wi-Fi Direct permission")
            return
        }

        val now = System.currentTimeMillis()
        val election = activeGoElection

        val groupInfo = lastGroupInfo
        // While a group is formed or a GO election is still running, discovery is not restarted.
        // Only a manual refresh reports why.
        if (groupInfo?.groupFormed == true || election?.isActive(now) == true) {
            if (reason == "manual") {
                PrototypeMeshState.updateStatus(
                    if (lastGroupInfo?.groupFormed == true) {
                        "Wi-Fi Direct group is active"
                    } else {
                        "Wi-Fi Direct role negotiation is in progress"
                    }
                )
            }
            return
        }

        if (now < connectCooldownUntilEpochMillis) {
            return
        }

        // The timestamp is recorded before the request is sent, so a failed discovery still holds
        // off the next unforced one for 12 s.
        if (!force && now - lastDiscoveryRequestAtEpochMillis < 12_000L) {
            return
        }
        lastDiscoveryRequestAtEpochMillis = now

        // WifiP2pManager calls are made on the main thread. `immediate` skips the re-dispatch when
        // the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            requestPeersWithPermission(p2pManager, p2pChannel)
            p2pManager.discoverServices(p2pChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    logDiagnostic("discoverServices($reason) success")
                }

                override fun onFailure(failureReason: Int) {
                    PrototypeMeshState.updateStatus(
                        "Wi-Fi Direct service discovery could not start",
                        categorize(failureReason)
                    )
                    logDiagnostic("discoverServices($reason) failed: ${categorize(failureReason)}")
                }
            })
        }
    }

    /**
     * The instance name carries the short label, and the TXT record carries the encoded current
     * advertisement.
     */
    private fun localServiceInfo(): WifiP2pDnsSdServiceInfo =
        WifiP2pDnsSdServiceInfo.newInstance(
            "AlvoRaC2R-${identity.shortLabel}",
            "_alvora._tcp",
            SimpleV1AdvertisementCodec.encode(simpleV1Advertisement)
        )

    /**
     * Uses the current generation without incrementing it. Every later advertisement takes a
     * higher one from nextSimpleV1AdvertisementGeneration.
     */
    private fun initialSimpleV1Advertisement(): SimpleV1Advertisement {
        return SimpleV1Advertisement(
            runtimeNodeId = identity.nodeId,
            bootId = simpleV1BootId,
            generation = simpleV1AdvertisementGeneration,
            role = SimpleV1AdvertisedRole.NORMAL,
            gradient = SimpleV1AdvertisedGradient.B
        )
    }

    private fun presenceAdvertisement(
        generation: Long,
        mode: SimpleV1AdvertisementMode = SimpleV1AdvertisementMode.IDLE,
        peerNodeId: String? = null,
        ticketId: String? = null,
        layer: SimpleV1AdvertisedLayer? = null,
        overdue: Boolean? = null,
        waitBucket: Int? = null,
        pairKey: String? = null,
        workRevision: Long? = null,
        workExpiresAtEpochMs: Long? = null
    ): SimpleV1Advertisement {
        val route = exitRoutes.advertisementProjection(EpochMillis(System.currentTimeMillis()))
        // A zero-hop gradient means this node is itself the exit.
        val isGateway = (route.gradient as? SimpleV1AdvertisedGradient.W)?.hopCount == 0
        // Gateway and rescue combine. A zero-hop exit that accepted a rescue code advertises
        // RESCUE_GATEWAY.
        val role = when {
            isGateway && localMetadata.rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE_GATEWAY
            isGateway -> SimpleV1AdvertisedRole.GATEWAY
            localMetadata.rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE
            else -> SimpleV1AdvertisedRole.NORMAL
        }
        return SimpleV1Advertisement(
            runtimeNodeId = identity.nodeId,
            bootId = simpleV1BootId,
            generation = generation,
            role = role,
            exitNodeId = route.exitNodeId,
            exitEpoch = route.exitEpoch,
            gradient = route.gradient,
            worstLinkClass = route.worstLinkClass,
            parentNodeId = route.parentNodeId,
            routeSequence = route.routeSequence,
            routeExpiresAtEpochMs = route.routeExpiresAtEpochMs,
            mode = mode,
            peerNodeId = peerNodeId,
            ticketId = ticketId,
            layer = layer,
            overdue = overdue,
            waitBucket = waitBucket,
            pairKey = pairKey,
            workRevision = workRevision,
            workExpiresAtEpochMs = workExpiresAtEpochMs
        )
    }

    internal suspend fun refreshSimpleV1AdvertisementDecision() {
        val now = System.currentTimeMillis()
        val currentPair = activeSimpleV1Pair
        // A pair is kept until its work expires or it completes. Only then is it dropped, and its
        // field-test ticket is released.
        if (currentPair != null && now < currentPair.request.workExpiresAtEpochMs.orZero() && !currentPair.completed) {
            return
        }
        if (currentPair != null) {
            if (currentPair.request.ticketId.isSimpleV1FieldTestTicket()) {
                simpleV1FieldTests.releaseUnclaimed(requireNotNull(currentPair.request.ticketId))
            }
            activeSimpleV1Pair = null
        }
        // While a session runs or a group is formed, only BUSY is advertised. It carries a 10 s
        // expiry and a new generation on every pass.
        if (simpleV1SessionRunning || lastGroupInfo?.groupFormed == true) {
            setSimpleV1Advertisement(
                presenceAdvertisement(
                    nextSimpleV1AdvertisementGeneration(),
                    SimpleV1AdvertisementMode.BUSY,
                    workExpiresAtEpochMs = now + 10_000L
                )
            )
            return
        }

        val hasWaitingWork = simpleV1FieldTests.hasWaitingWork()
        val decision = simpleV1Coordinator.selectRadioDemand(hasWaitingWork)
        if (decision == null) {
            // Field-test work is reserved only when the coordinator selected no radio demand.
            val fieldDemand = simpleV1FieldTests.reserveIfOperationalIdle(hasWaitingWork = false, nowEpochMillis = now)
            if (fieldDemand != null) {
                val previous = simpleV1Advertisement
                // Re-advertising the identical field-test request is skipped, so its generation
                // does not climb on every pass while it stays live.
                if (previous.mode == SimpleV1AdvertisementMode.REQUEST &&
                    previous.peerNodeId == fieldDemand.targetPeerNodeId &&
                    previous.ticketId == fieldDemand.ticket &&
                    previous.layer == SimpleV1AdvertisedLayer.DIRECT &&
                    !previous.isWorkExpiredAt(now)
                ) return
                setSimpleV1Advertisement(
                    presenceAdvertisement(
                        generation = nextSimpleV1AdvertisementGeneration(),
                        mode = SimpleV1AdvertisementMode.REQUEST,
                        peerNodeId = fieldDemand.targetPeerNodeId,
                        ticketId = fieldDemand.ticket,
                        layer = SimpleV1AdvertisedLayer.DIRECT,
                        overdue = false,
                        waitBucket = 0,
                        pairKey = SimpleV1AdvertisementCodec.stablePairKey(
                            localNodeId = identity.nodeId,
                            peerNodeId = fieldDemand.targetPeerNodeId
                        ),
                        workRevision = fieldDemand.routeRevision,
                        workExpiresAtEpochMs = fieldDemand.expiresAtEpochMillis
                    )
                )
                return
            }
            // With no demand of either kind, plain presence is advertised: IDLE, with no peer or
            // ticket.
            setSimpleV1Advertisement(presenceAdvertisement(nextSimpleV1AdvertisementGeneration()))
            return
        }

        simpleV1FieldTests.reserveIfOperationalIdle(hasWaitingWork = true, nowEpochMillis = now)
        val previous = simpleV1Advertisement
        val selectedLayer = decision.layer.toAdvertisedLayer()
        // An unchanged operational request keeps its ticket and generation. A field-test request
        // to the same peer is never reused here, because operational tickets come from a fresh
        // UUID.
        if (previous.mode == SimpleV1AdvertisementMode.REQUEST &&
            !previous.ticketId.isSimpleV1FieldTestTicket() &&
            previous.peerNodeId == decision.peerNodeId &&
            previous.layer == selectedLayer &&
            previous.workRevision == decision.workRevision &&
            !previous.isWorkExpiredAt(now)
        ) return
        setSimpleV1Advertisement(
            presenceAdvertisement(
                generation = nextSimpleV1AdvertisementGeneration(),
                mode = SimpleV1AdvertisementMode.REQUEST,
                peerNodeId = decision.peerNodeId,
                ticketId = "t-${UUID.randomUUID()}",
                layer = selectedLayer,
                overdue = decision.overdue,
                waitBucket = decision.waitBucket,
                pairKey = SimpleV1AdvertisementCodec.stablePairKey(
                    localNodeId = identity.nodeId,
                    peerNodeId = decision.peerNodeId
                ),
                workRevision = decision.workRevision,
                workExpiresAtEpochMs = now + 12_000L
            )
        )
    }

    /**
     * Every change is published through a scheduled refresh, so callers must not set an unchanged
     * advertisement just to keep it alive.
     */
    private fun setSimpleV1Advertisement(advertisement: SimpleV1Advertisement) {
        simpleV1Advertisement = advertisement
        scheduleAdvertisementRefresh()
    }

    private fun nextSimpleV1AdvertisementGeneration(): Long {
        // Generations only increase. At Long.MAX_VALUE this throws IllegalStateException instead
        // of wrapping to a negative value that peers would see as older.
        check(simpleV1AdvertisementGeneration < Long.MAX_VALUE) {
            "Simple V1 advertisement generation exhausted"
        }
        simpleV1AdvertisementGeneration += 1
        return simpleV1AdvertisementGeneration
    }
}
