/*
 * Builds WifiDirectPrototypeAdapter with an identity, a PrototypeOpsRepository, an operational
 * store, a coordinator and an exit-route controller, and runs it under MeshRuntimeController. The
 * shadowed radio, WifiDirectRadioStandIn, keeps its state as files under the directory named by
 * the alvora.radio.dir system property. The test reads this node's advertisement by parsing its
 * TXT record from those files and writes the peer's advertisement there in the same form. A second
 * coordinator on its own in-memory database plays the peer and connects to the adapter's listening
 * port with SimpleV1SocketSession. Radio callbacks run on the main looper, so suspend calls go
 * through drive, which keeps idling that looper while it waits.
 */
package com.alvora.c2r.platform

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.routing.MessageLayer as RoutingMessageLayer
import com.alvora.c2r.data.local.OperationalDatabase
import com.alvora.c2r.data.local.RoomSimpleV1OperationalAuthority
import com.alvora.c2r.data.local.SimpleV1OperationalStore
import com.alvora.c2r.data.local.openSimpleV1OperationalStore
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.platform.simplev1.SimpleV1ServerMailboxClient
import com.alvora.c2r.runtime.MeshRuntimeController
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.runtime.simplev1.SimpleV1PeerRole
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.WifiDirectRadioStandIn
import java.io.File
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The adapter built as MeshForegroundService builds it, on the radio stand-in, with a fake peer on the medium. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiDirectRadioStandIn::class])
class WifiDirectPrototypeAdapterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Fails at once, with the property name as the message, if the radio directory is not set.
     */
    private val medium = File(System.getProperty("alvora.radio.dir") ?: error("alvora.radio.dir"))
    /**
     * This node's advertisement file on the medium, under ads and named by its device address.
     */
    private val localAd = File(medium, "ads/02:00:7f:00:00:01")
    /**
     * The peer's advertisement file, deleted before and after each test so an advertisement left
     * by one test never reaches the next.
     */
    private val peerAd = File(medium, "ads/$PEER_ADDRESS")
    private val peer = NodeId("peer-b-0123456789abcdef0123456789abcdef")

    /** Every destination is a direct neighbour; the server through the exit. */
    private val direct = object : SimpleV1RouteResolver {
        override suspend fun resolve(finalDestination: OperationalEndpoint, previousHopNodeId: NodeId?, preferredLayer: MessageLayer) =
            if (finalDestination == OperationalEndpoint.Server) {
                SimpleV1RouteDecision(finalDestination, MessageLayer.NODE_SERVER, 0L)
            } else {
                SimpleV1RouteDecision(finalDestination, MessageLayer.DIRECT, 0L)
            }
    }
    /**
     * The adapter's callbacks append inbound texts and missions here, and tests poll these lists
     * because the callbacks arrive asynchronously.
     */
    private val texts = mutableListOf<SimpleV1Record>()
    private val missions = mutableListOf<PrototypeRescueMissionSnapshot>()
    private lateinit var identity: AndroidNodeIdentity
    private lateinit var opsRepository: PrototypeOpsRepository
    private lateinit var store: SimpleV1OperationalStore
    private lateinit var coordinator: SimpleV1PlatformCoordinator
    private lateinit var exitRoutes: SimpleV1ExitRouteController
    private lateinit var adapter: WifiDirectPrototypeAdapter
    private lateinit var runtime: MeshRuntimeController
    /**
     * The peer's database is in memory, so the peer starts with no records in every test.
     */
    private val peerDatabase = Room.inMemoryDatabaseBuilder(app, OperationalDatabase::class.java).build()
    private val third = NodeId("node-c-0123456789abcdef")

    /** The peer reaches [third] through this node, everything else directly. */
    private val peerRoutes = object : SimpleV1RouteResolver {
        override suspend fun resolve(finalDestination: OperationalEndpoint, previousHopNodeId: NodeId?, preferredLayer: MessageLayer) =
            if (finalDestination == OperationalEndpoint.Node(third)) {
                // The peer sends records for the third node through this node: its next hop is
                // this node's id. identity is read only when resolve runs, after build() has set
                // it.
                SimpleV1RouteDecision(OperationalEndpoint.Node(identity.nodeId), MessageLayer.DIRECT, 0L)
            } else {
                direct.resolve(finalDestination, previousHopNodeId, preferredLayer)
            }
    }
    private val peerCoordinator =
        SimpleV1PlatformCoordinator(RoomSimpleV1OperationalAuthority(peerDatabase, WallClock), peer, WallClock, peerRoutes)

    @Before
    fun build() {
        // The feature flag and the two permissions are granted before the adapter is built.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        peerAd.delete()
        identity = AndroidNodeIdentityStore(app).getOrCreate()
        opsRepository = PrototypeOpsRepository(openPrototypeOpsDatabase(app), identity.nodeId.value, identity.defaultLabel())
        exitRoutes = SimpleV1ExitRouteController(identity.nodeId)
        store = openSimpleV1OperationalStore(app, WallClock)
        coordinator = SimpleV1PlatformCoordinator(store, identity.nodeId, WallClock, direct)
        adapter = WifiDirectPrototypeAdapter(
            app, identity, opsRepository, coordinator, exitRoutes, { texts += it }, { missions += it },
            gatewaySyncUrl = "http://127.0.0.1:9/alvora_gateway/api/sync.php",
        )
        runtime = MeshRuntimeController(listOf(adapter))
        // Start must reach RUNNING; the message shows the full runtime state if it does not.
        drive { runtime.start() }.let { assertEquals(it.toString(), MeshRuntimePhase.RUNNING, it.phase) }
    }

    @After
    fun stop() {
        // The runtime must stop before the repository, the store and the peer database are closed.
        assertEquals(MeshRuntimePhase.STOPPED, drive { runtime.stop() }.phase)
        peerAd.delete()
        opsRepository.close()
        store.close()
        peerDatabase.close()
    }

    /** Runs [block] off the main thread while the main looper (the radio's callbacks) is idled here. */
    private fun <T> drive(block: suspend () -> T): T {
        // The block runs on IO while this thread keeps idling the main looper, where the radio
        // delivers its callbacks; awaiting directly here would leave those callbacks unrun.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // Once the block has completed, runBlocking only collects its value or rethrows its
        // exception.
        awaitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Polls every 20 ms, up to 15 s by default, running queued main-looper work on each pass; on
     * timeout check throws IllegalStateException("timed out").
     */
    private fun awaitUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The advertisement this node has on the medium (the TXT query line of its one local service). */
    private fun localAdvertisement(): SimpleV1Advertisement? {
        // Each line holds space-separated fields; the line whose second field ends in "001001" is
        // taken as the TXT query line. The result is null if the file is missing or has no such
        // line.
        val line = localAd.takeIf { it.exists() }?.readLines()?.firstOrNull { it.split(" ")[1].endsWith("001001") } ?: return null
        // The third field is hex, two digits per byte, and is turned into the raw TXT bytes.
        val data = line.split(" ")[2].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val fields = LinkedHashMap<String, String>()
        var i = 0
        // Each TXT entry is one length byte followed by that many bytes; masking with 0xff keeps
        // lengths above 127 positive. For example, bytes [3, 'a', '=', 'b'] give the entry "a=b",
        // and i advances by 4.
        while (i < data.size) {
            val entry = String(data, i + 1, data[i].toInt() and 0xff)
            // Empty entries are skipped; the key is the text before the first '=' and the value
            // the text after it.
            if (entry.isNotEmpty()) fields[entry.substringBefore('=')] = entry.substringAfter('=')
            i += (data[i].toInt() and 0xff) + 1
        }
        // Decoding throws IllegalArgumentException if a field breaks the codec's rules.
        return SimpleV1AdvertisementCodec.decode(fields)
    }

    private fun awaitLocalAdvertisement(done: (SimpleV1Advertisement) -> Boolean): SimpleV1Advertisement {
        // Waits until the advertisement exists and matches, then reads it again, so the returned
        // copy may already be newer than the one that matched.
        awaitUntil { localAdvertisement()?.let(done) == true }
        return localAdvertisement()!!
    }

    /** Puts the peer's advertisement on the medium, as its radio would. */
    private fun advertisePeer(advertisement: SimpleV1Advertisement) {
        // The codec's field map becomes a DNS-SD service record, and its supplicant query lines
        // are the content written to the medium.
        val info = WifiP2pDnsSdServiceInfo.newInstance("AlvoRaC2R-peer", "_alvora._tcp", SimpleV1AdvertisementCodec.encode(advertisement))
        // Writing to a temporary file and renaming it means the radio never reads a half-written
        // advertisement; check fails if the rename does not succeed.
        val temporary = File(medium, "ads/.peer.tmp").apply { writeText(info.supplicantQueryList.joinToString("\n")) }
        check(temporary.renameTo(peerAd))
    }

    /**
     * A NORMAL peer in REQUEST mode toward this node on the DIRECT layer, with its work expiring a
     * minute after the call; tests pass a higher generation each time they advertise again.
     */
    private fun peerRequest(generation: Long, ticket: String = "t-peer-0001", revision: Long = 1L) = SimpleV1Advertisement(
        nodeId = peer.value, bootId = PEER_BOOT, generation = generation, role = SimpleV1AdvertisedRole.NORMAL,
        mode = SimpleV1AdvertisementMode.REQUEST, peerNodeId = identity.nodeId.value, ticketId = ticket,
        layer = SimpleV1AdvertisedLayer.DIRECT, overdue = false, waitBucket = 0,
        pairKey = SimpleV1AdvertisementCodec.stablePairKey(peer.value, identity.nodeId.value),
        workRevision = revision, workExpiresAtEpochMs = System.currentTimeMillis() + 60_000L,
    )

    @Test
    fun theRuntimeStartsTheAdapterWhichAdvertisesAndListens() {
        // Only the adapter's id is active after start, and its first advertisement is IDLE under
        // this node's id.
        assertEquals(setOf(WifiDirectPrototypeAdapter.ADAPTER_ID), runtime.state.value.activeAdapters)
        assertEquals(SimpleV1AdvertisementMode.IDLE, awaitLocalAdvertisement { true }.mode)
        assertEquals(identity.nodeId.value, localAdvertisement()!!.nodeId)
        assertEquals(WifiDirectPrototypeAdapter.PROTOTYPE_PORT, PrototypeMeshState.snapshot.value.localPort)
        // Connecting and closing a plain socket shows the adapter is listening on PROTOTYPE_PORT.
        Socket(InetAddress.getLoopbackAddress(), WifiDirectPrototypeAdapter.PROTOTYPE_PORT).close()
        // The accept loop's last step for that socket, so its status lands before stop's.
        awaitUntil { ShadowLog.getLogsForTag("FloodMeshC2RMesh").any { it.msg == "prototype socket accepted" } }
        assertEquals(MeshRuntimePhase.STOPPED, drive { runtime.stop() }.phase)
        // After stop the radio removes this node's advertisement file and the status reads "Mesh
        // stopped".
        awaitUntil { !localAd.exists() }
        assertEquals("Mesh stopped", PrototypeMeshState.snapshot.value.status)
        // Started again so that @After can stop a running runtime.
        drive { runtime.start() }.let { assertEquals(it.toString(), MeshRuntimePhase.RUNNING, it.phase) }
    }

    @Test
    fun aGrantedPeerSessionCommitsThroughTheCoordinatorAndCallsBack() {
        val server = CommandCenterStandIn.start()
        try {
            // A mission naming this node as the rescuer, for the peer to fetch as a gateway.
            server.queueMission(rescueNodeId = identity.nodeId.value, helpNodeId = "victim-9", helpLatitude = 14.6, helpLongitude = 121.0)
            // The peer is a gateway: it pulls the mission for this node from the command center.
            val client = SimpleV1ServerMailboxClient(peer, PEER_BOOT, endpoint = server.mailboxUrl)
            runBlocking {
                // The peer's client says hello, then pulls the items for this node; exactly one
                // item arrives and it is committed into the peer's coordinator with its mission
                // revision.
                val item = client.pull(client.hello(1L), identity.nodeId).items.single()
                checkNotNull(peerCoordinator.commitServerPulledRecord(item.record, item.missionRevision))
            }
        } finally {
            server.stop()
        }
        runBlocking {
            peerCoordinator.enqueueLocalRecord(PrototypeRecordKind.TEXT, "hello a", identity.nodeId)
            // Relayed through this node: stored here, but no callback.
            peerCoordinator.enqueueLocalRecord(PrototypeRecordKind.TEXT, "hello c", third)
        }
        // The peer's request makes the adapter switch its own advertisement to GRANT, naming the
        // peer.
        advertisePeer(peerRequest(generation = 1))
        val grant = awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.GRANT }
        assertEquals(peer.value, grant.peerNodeId)

        val result = drive {
            Socket(InetAddress.getLoopbackAddress(), WifiDirectPrototypeAdapter.PROTOTYPE_PORT).use { socket ->
                SimpleV1SocketSession(
                    socket, peerCoordinator, peer.value, identity.nodeId.value,
                    SimpleV1SessionIdentity(peer.value, identity.nodeId.value, PEER_BOOT, grant.bootId, "t-peer-0001", 1L),
                    true, SimpleV1PeerRole.NORMAL, SimpleV1PeerRole.NORMAL,
                    peerCoordinator.prepareTransfers(identity.nodeId, RoutingMessageLayer.D),
                ).run()
            }
        }
        assertTrue(result.toString(), result.completed)
        // Three exact acknowledgements: the mission, "hello a" and the relayed "hello c".
        assertEquals(3, result.exactAcknowledgementCount)
        awaitUntil { texts.isNotEmpty() && missions.isNotEmpty() }
        // "hello c" is stored on this node but never reaches the text callback, which gets only
        // "hello a".
        assertTrue(runBlocking { store.recentRecords(10) }.any { String(it.canonicalPayload.copyBytes()) == "hello c" })
        assertEquals(listOf("hello a"), texts.map { String(it.canonicalPayload.copyBytes()) })
        assertEquals("assigned", missions.single().status)

        // The rescuer accepts the mission it was handed; skipping a step is refused.
        assertTrue(drive { adapter.updateRescueMissionLifecycle(PrototypeMissionLifecycleStatus.ACCEPTED) })
        assertEquals("accepted", PrototypeMeshState.snapshot.value.activeRescueMission?.status)
        assertFalse(drive { adapter.updateRescueMissionLifecycle(PrototypeMissionLifecycleStatus.ARRIVED_AREA) })
    }

    @Test
    fun sendRecordQueuesEachKindAndAsksTheRadioForATextsPeer() {
        // Each of the four kinds is queued and reports Queued(1).
        val results = drive {
            listOf(
                adapter.sendRecord(PrototypeRecordKind.TEXT, "to b", peer.value),
                adapter.sendRecord(PrototypeRecordKind.SOS, "trapped", null),
                adapter.sendRecord(PrototypeRecordKind.RESOURCE, "water 20l", null),
                adapter.sendRecord(PrototypeRecordKind.SERVER_TEXT, "to hq", null),
            )
        }
        assertEquals(List(4) { PrototypeSendResult.Queued(1) }, results)
        // The text for the peer makes the adapter advertise a REQUEST to that peer on the DIRECT
        // layer.
        val request = awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.REQUEST }
        assertEquals(peer.value to SimpleV1AdvertisedLayer.DIRECT, request.peerNodeId to request.layer)
        // Only the two text kinds appear as messages; SOS and RESOURCE are stored but not listed.
        assertEquals(setOf("to b", "to hq"), PrototypeMeshState.snapshot.value.messages.map { it.body }.toSet())
        // Maps each stored payload to its record type: TEXT becomes DIRECT_MESSAGE and SERVER_TEXT
        // becomes COMMAND.
        val queued = runBlocking { store.recentRecords(10) }.associate { String(it.canonicalPayload.copyBytes()) to it.recordType }
        assertEquals(
            mapOf("to b" to RecordType.DIRECT_MESSAGE, "trapped" to RecordType.SOS, "water 20l" to RecordType.RESOURCE, "to hq" to RecordType.COMMAND),
            queued,
        )
        // A blank text is rejected rather than queued.
        assertTrue(drive { adapter.sendRecord(PrototypeRecordKind.TEXT, "  ", peer.value) } is PrototypeSendResult.Rejected)
    }

    @Test
    fun aFieldTestAdvertisesItsProbeRequestUntilStoppedOnBothPaths() {
        // Each path name is shown under its own label; the loop starts the second run right after
        // the first has stopped.
        for ((path, shown) in listOf("direct" to "Direct", "server" to "Server ACK")) {
            adapter.startFieldTest(path, peer.value)
            awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.let { it.active && it.path == shown } }
            val request = awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.REQUEST }
            // A field test's probe request uses a ticket starting with "ft-" and names the chosen
            // target.
            assertTrue(request.ticketId!!.startsWith("ft-"))
            assertEquals(peer.value, request.peerNodeId)
            adapter.stopFieldTest()
            awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.let { !it.active && it.status == "stopped" } }
            // Stopping returns this node's advertisement to IDLE before the next path is tried.
            awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.IDLE }
        }
    }

    @Test
    fun aFieldTestStartIsRefusedForABadPathTargetOrASecondRun() {
        // Starts a run and waits for the status to equal the expected refusal text.
        fun refused(path: String, target: String, reason: String) {
            adapter.startFieldTest(path, target)
            awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.status == reason }
        }
        // This node's own id is refused as a target, and the "passive" path is refused without a
        // verified fixed route.
        refused("direct", identity.nodeId.value, "Select a valid target node")
        refused("passive", peer.value, "Passive Field Test requires a verified fixed multi-hop route")
        adapter.startFieldTest("direct", peer.value)
        awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.active }
        refused("direct", peer.value, "A Field Test run is already active")
        adapter.stopFieldTest()
        // The stopped run's finish lands first, so it cannot overwrite the refusal below.
        awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.let { !it.active && it.status == "stopped" } }
        // With the runtime stopped, a start is refused; the runtime is started again for @After.
        drive { runtime.stop() }
        refused("direct", peer.value, "Mesh is not running")
        drive { runtime.start() }
    }

    @Test
    fun fieldTestModeDecidesWhetherAPeersProbeRequestIsGranted() {
        // A probe request (ticket "ft-…", revision 0) is not granted while field-test mode is off:
        // after a second's wait and one pass of the looper, the advertisement is still IDLE.
        advertisePeer(peerRequest(generation = 1, ticket = "ft-peer-0001", revision = 0L))
        Thread.sleep(1_000)
        awaitUntil { true }
        assertEquals(SimpleV1AdvertisementMode.IDLE, localAdvertisement()!!.mode)
        adapter.setFieldTestMode(true)
        // The same ticket advertised again with generation 2, after field-test mode is turned on,
        // is granted.
        advertisePeer(peerRequest(generation = 2, ticket = "ft-peer-0001", revision = 0L))
        val grant = awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.GRANT }
        assertEquals("ft-peer-0001", grant.ticketId)

        // The peer's first quantum of probes: this node acknowledges them and keeps the evidence.
        val probes = SimpleV1FieldTestQueue().run {
            start("s-peer-1", SimpleV1FieldTestPath.DIRECT, identity.nodeId.value)
            reserveIfOperationalIdle(false, System.currentTimeMillis())!!.prepareProbes(peer.value, identity.nodeId.value)
        }
        val result = drive {
            Socket(InetAddress.getLoopbackAddress(), WifiDirectPrototypeAdapter.PROTOTYPE_PORT).use { socket ->
                SimpleV1SocketSession(
                    socket, peerCoordinator, peer.value, identity.nodeId.value,
                    SimpleV1SessionIdentity(peer.value, identity.nodeId.value, PEER_BOOT, grant.bootId, "ft-peer-0001", 0L),
                    true, SimpleV1PeerRole.NORMAL, SimpleV1PeerRole.NORMAL, emptyList(),
                    fieldTestOnly = true, preparedFieldProbes = probes,
                ).run()
            }
        }
        // Sequences 1 to 5 come back acknowledged, and this node's receiveCount reaches 5.
        assertEquals(result.toString(), (1..5).toList(), result.fieldTestAcknowledgedSequences.sorted())
        awaitUntil { PrototypeMeshState.snapshot.value.fieldTest.receiveCount == 5 }
        // The received probes are kept as evidence that can be prepared for upload.
        val evidence = runBlocking { opsRepository.prepareFieldTestUploadBatches("test") }
        assertTrue(evidence.toString(), evidence.isNotEmpty())
    }

    @Test
    fun nodeMetadataRelabelsTheNodeAndReadvertises() {
        val before = awaitLocalAdvertisement { true }.generation
        // The new label shows at once; accepting the rescue code leads to a new advertisement with
        // a higher generation and the RESCUE role.
        adapter.updateNodeMetadata(PrototypeNodeMetadata(displayName = "Team 4", rescueCodeAccepted = true))
        assertEquals("Team 4", PrototypeMeshState.snapshot.value.nodeLabel)
        val after = awaitLocalAdvertisement { it.generation > before }
        assertEquals(SimpleV1AdvertisedRole.RESCUE, after.role)
    }

    /** A node whose route has a parent still fits its REQUEST into the codec's TXT cap (notes E1). */
    @Test
    fun outboundDemandFromANodeWithARouteParentIsAdvertised() {
        val now = System.currentTimeMillis()
        // The peer advertises itself as a GATEWAY that is its own exit at W(0), with a route valid
        // for a minute, so this node takes it as parent at W(1).
        advertisePeer(
            SimpleV1Advertisement(
                nodeId = peer.value, bootId = PEER_BOOT, generation = 1, role = SimpleV1AdvertisedRole.GATEWAY,
                exitNodeId = peer.value, exitEpoch = now, gradient = SimpleV1AdvertisedGradient.W(0), worstLinkClass = 0,
                routeSequence = 1, routeExpiresAtEpochMs = now + 60_000L,
            ),
        )
        val routed = awaitLocalAdvertisement { it.parentNodeId == peer.value }
        assertEquals(SimpleV1AdvertisedGradient.W(1), routed.gradient)
        // A text for the parent plus a demand refresh makes this node's advertisement a REQUEST
        // naming the peer.
        runBlocking { coordinator.enqueueLocalRecord(PrototypeRecordKind.TEXT, "via parent", peer) }
        adapter.refreshOutboundDemand()
        assertEquals(peer.value, awaitLocalAdvertisement { it.mode == SimpleV1AdvertisementMode.REQUEST }.peerNodeId)
    }

    @Test
    fun refreshingPeersPublishesTheDiscoveredPeerOrAsksForAStart() {
        // Positional form: node id, boot id, generation and role, with all other fields left at
        // their defaults.
        advertisePeer(SimpleV1Advertisement(peer.value, PEER_BOOT, 1, SimpleV1AdvertisedRole.NORMAL))
        // While running, a refresh puts the advertised peer into the snapshot's peer list.
        adapter.refreshPeerDiscovery()
        awaitUntil { PrototypeMeshState.snapshot.value.peers.any { it.nodeId == peer.value } }
        drive { runtime.stop() }
        // While the mesh is stopped, a refresh only sets a status asking for a start; the runtime
        // is started again for @After.
        adapter.refreshPeerDiscovery()
        assertEquals("Mesh is off; start mesh before refreshing peers", PrototypeMeshState.snapshot.value.status)
        drive { runtime.start() }
    }

    private companion object {
        const val PEER_ADDRESS = "02:00:0a:4d:00:09"
        const val PEER_BOOT = "b-peer-boot-1"
    }
}
