package com.alvora.c2r.platform

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.routing.MessageLayer
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(
    internal val identity: AndroidNodeIdentity,
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator,
    private val simpleV1FieldTestEvidence: SimpleV1FieldTestOpsEvidenceSink,
    private val onInboundTextStored: (SimpleV1Record) -> Unit = {},
    private val onInboundMissionStored: (PrototypeRescueMissionSnapshot) -> Unit = {},
) : MeshRuntimeAdapter {

    private val lock = Any()
    private val sockets: LinkedHashSet<Socket> = linkedSetOf()
    private val simpleV1FieldTests = SimpleV1FieldTestQueue()

    internal var scope: CoroutineScope? = null
    @Volatile private var simpleV1SessionRunning = false

    @Volatile internal var activeSimpleV1Pair: ActiveSimpleV1Pair? = null
    @Volatile private var fieldTestReceiverEnabled: Boolean = false

    /**
     * Registers a connected socket and runs the Simple V1 session of the active pair on it.
     */
    internal fun registerSocket(socket: Socket) {
        socket.tcpNoDelay = true
        socket.soTimeout = 8_000
        synchronized(lock) {
            sockets += socket
            PrototypeMeshState.updateConnectedSocketCount(sockets.size)
        }
        scope?.launch {
            val activePair = activeSimpleV1Pair
            // The pair must still exist and be active when the socket arrives; otherwise the
            // socket is closed and no session runs.
            if (activePair == null || !activePair.isActive(System.currentTimeMillis())) {
                closeSocket(socket)
                return@launch
            }
            // The remote side is whichever advertisement is not ours: the grant when we sent the
            // request, the request when we granted it.
            val remotePeerAdvertisement = if (activePair.requesterLocal) activePair.grant else activePair.request
            // A node id that fails NodeId validation rejects the connection instead of letting the
            // exception escape the coroutine.
            val remotePeerNodeId = runCatching { NodeId(remotePeerAdvertisement.nodeId) }.getOrElse {
                closeSocket(socket)
                return@launch
            }
            rememberSocketPeer(socket, remotePeerNodeId.value)
            upsertPeerFromSocket(
                remotePeerNodeId.value,
                displayLabelForNode(remotePeerNodeId),
                true,
                null,
            )
            val fieldTestPair = isSimpleV1FieldTestTicket(activePair.request.ticketId)
            val fieldTestReservation = if (fieldTestPair && activePair.requesterLocal) {
                simpleV1FieldTests.claim(
                    ticketId = requireNotNull(activePair.request.ticketId),
                    grantNodeId = remotePeerNodeId.value,
                )
            } else {
                null
            }
            // A field test requester needs a claimed reservation for this ticket and grant node,
            // and a field test receiver must have receiving enabled; anything else closes the
            // socket.
            if ((fieldTestPair && activePair.requesterLocal && fieldTestReservation == null) ||
                (fieldTestPair && !activePair.requesterLocal && !fieldTestReceiverEnabled)
            ) {
                closeSocket(socket)
                return@launch
            }
            // Field test sessions carry probes instead of prepared transfers, so no layer is
            // required for them.
            val prepared = if (fieldTestPair) {
                emptyList()
            } else {
                val selectedLayer: MessageLayer = requireNotNull(activePair.request.layer).toRoutingLayer()
                runCatching {
                    simpleV1Coordinator.prepareTransfers(
                        remotePeerNodeId = remotePeerNodeId,
                        layer = selectedLayer,
                    )
                }.getOrElse {
                    closeSocket(socket)
                    return@launch
                }
            }
            val preparedFieldTestProbes = fieldTestReservation?.prepareProbes(
                senderNodeId = identity.nodeId.value,
                recipientNodeId = remotePeerNodeId.value,
            ).orEmpty()
            val preCommitRouteRejection = if (fieldTestPair) {
                null
            } else {
                transferTimeRouteRejection(
                    prepared = prepared,
                    actualPeerNodeId = remotePeerNodeId,
                    now = EpochMillis(System.currentTimeMillis()),
                )
            }
            // When the route changed after pairing, the pair is completed and cleared before DATA
            // so a new pair can form, and pending routes are reconciled; a failed reconcile counts
            // as zero rebound.
            if (preCommitRouteRejection != null) {
                activePair.setCompleted(true)
                activeSimpleV1Pair = null
                closeSocket(socket)
                val revalidated = runCatching {
                    simpleV1Coordinator.reconcilePendingRoutes()
                }.getOrDefault(0)
                publishEvent(
                    MeshRuntimeEventKind.BACKPRESSURE,
                    "Simple V1 route changed before DATA; rebound=$revalidated",
                )
                logDiagnostic(
                    "Simple V1 pre-session route gate rejected " +
                        "${remotePeerNodeId.value.takeLast(8)}: $preCommitRouteRejection",
                )
                refreshSimpleV1AdvertisementDecision()
                return@launch
            }
            // A missing work revision is sent as 0; a missing ticket id throws here.
            val sessionIdentity = SimpleV1SessionIdentity(
                requestNodeId = activePair.request.nodeId,
                grantNodeId = activePair.grant.nodeId,
                requestBootId = activePair.request.bootId,
                grantBootId = activePair.grant.bootId,
                ticketId = requireNotNull(activePair.request.ticketId),
                requestWorkRevision = activePair.request.workRevision ?: 0L,
            )
            // While the session runs, the node advertises BUSY for 10 seconds from now.
            simpleV1SessionRunning = true
            setSimpleV1Advertisement(
                presenceAdvertisement(
                    generation = nextSimpleV1AdvertisementGeneration(),
                    acceptance = SimpleV1AdvertisementMode.BUSY,
                    expiresAtMillis = System.currentTimeMillis() + 10_000L,
                ),
            )
            // The finally block clears the running flag and the active pair even when run throws,
            // so a finished pair is never reused.
            val result = try {
                SimpleV1SocketSession(
                    socket = socket,
                    coordinator = simpleV1Coordinator,
                    localNodeId = identity.nodeId,
                    remoteNodeId = remotePeerNodeId,
                    identity = sessionIdentity,
                    localRequester = activePair.requesterLocal,
                    localRole = if (activePair.requesterLocal) {
                        // Each side takes its role from its own advertisement: requester from the
                        // request, granter from the grant.
                        activePair.request.role.toPeerRole()
                    } else {
                        activePair.grant.role.toPeerRole()
                    },
                    remoteRole = if (activePair.requesterLocal) {
                        activePair.grant.role.toPeerRole()
                    } else {
                        activePair.request.role.toPeerRole()
                    },
                    transfers = prepared,
                    fieldTestMode = fieldTestPair,
                    fieldTestProbes = preparedFieldTestProbes,
                    fieldTestEvidence = simpleV1FieldTestEvidence,
                ).run()
            } finally {
                simpleV1SessionRunning = false
                activePair.setCompleted(true)
                activeSimpleV1Pair = null
            }
            // Only the requester claimed a reservation, so only it reports the attempted sequences
            // back to the queue.
            if (fieldTestPair && activePair.requesterLocal) {
                simpleV1FieldTests.completeQuantum(
                    ticketId = requireNotNull(activePair.request.ticketId),
                    attemptedSequences = result.fieldTestAttemptedSequences,
                )
            }
            // Field test sessions skip the UI projection.
            if (!fieldTestPair) {
                simpleV1Coordinator.publishUiProjection(::displayLabelForNode)
            }

            // Only text records addressed to this node reach the text callback; records for other
            // destinations are left to relaying.
            result.newlyCommittedInboundRecords
                .asSequence()
                .filter { record ->
                    val endpoint = record.finalDestination as? OperationalEndpoint.Node
                    endpoint?.nodeId == identity.nodeId
                }
                .filter { record ->
                    record.recordType == RecordType.DIRECT_MESSAGE ||
                        record.recordType == RecordType.COMMAND ||
                        record.recordType == RecordType.BULLETIN
                }
                .forEach(onInboundTextStored)
            // A mission addressed to this node refreshes the mission projection and hands over the
            // current snapshot, if one exists.
            if (result.newlyCommittedInboundRecords.any { record ->
                    record.recordType == RecordType.MISSION &&
                        (record.finalDestination as? OperationalEndpoint.Node)?.nodeId == identity.nodeId
                }
            ) {
                simpleV1Coordinator.publishMissionProjection()
                simpleV1Coordinator.activeMissionSnapshot()?.let(onInboundMissionStored)
            }

            // A session that did not complete is reported as backpressure rather than as sent.
            val eventKind = if (result.completed) {
                MeshRuntimeEventKind.MESSAGE_SENT
            } else {
                MeshRuntimeEventKind.BACKPRESSURE
            }
            publishEvent(
                eventKind,
                if (fieldTestPair) {
                    "Simple V1 Field Test quantum: written=${result.fieldTestWrittenSequences.size}, " +
                        "acked=${result.fieldTestAcknowledgedSequences.size}, " +
                        "received=${result.fieldTestReceivedSequences.size}"
                } else {
                    "Simple V1 session: written=${result.dataWrittenCount}, " +
                        "acked=${result.exactAcknowledgementCount}, " +
                        "received=${result.inboundCommitCount}"
                },
            )
            // After reporting, the socket is closed and the advertisement is recomputed now that
            // no session is running.
            closeSocket(socket)
            refreshSimpleV1AdvertisementDecision()
        }
    }

    companion object
}
