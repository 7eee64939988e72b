/*
 * Checks SimpleV1PlatformCoordinator end to end: records queued on one node are committed on
 * another, and the read state travels back. Each node has its own in-memory Room database and
 * RoomSimpleV1OperationalAuthority, and both share a DeterministicClock, so time does not advance
 * during a test. The session helper fixes the requester's transfers before the socket opens, then
 * runs both SimpleV1SocketSession ends at once on Dispatchers.IO. The results are then compared
 * with what each authority stored. Publishing a UI projection writes into the global
 * PrototypeMeshState, so the node whose view is read must publish just before it is checked.
 */
package com.alvora.c2r.platform

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.model.DeterministicClock
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.core.routing.MessageLayer as RoutingMessageLayer
import com.alvora.c2r.data.local.LocalRecordCreateResult
import com.alvora.c2r.data.local.OperationalDatabase
import com.alvora.c2r.data.local.RoomSimpleV1OperationalAuthority
import com.alvora.c2r.runtime.simplev1.SimpleV1PeerRole
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two coordinators, each on its own database, exchange a record over loopback sockets. */
@RunWith(RobolectricTestRunner::class)
class SimpleV1PlatformCoordinatorTest {
    private val a = NodeId("node-a")
    private val b = NodeId("node-b")
    private val clock = DeterministicClock(EpochMillis(1_700_000_000_000L))
    private val databases = List(2) {
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OperationalDatabase::class.java).build()
    }
    private val authorityA = RoomSimpleV1OperationalAuthority(databases[0], clock)
    private val authorityB = RoomSimpleV1OperationalAuthority(databases[1], clock)

    /** Every destination is a direct neighbour. */
    private val direct = object : SimpleV1RouteResolver {
        // The next hop is always the final destination itself, on the DIRECT layer.
        override suspend fun resolve(finalDestination: OperationalEndpoint, previousHopNodeId: NodeId?, preferredLayer: MessageLayer) =
            SimpleV1RouteDecision(finalDestination, MessageLayer.DIRECT, 0L)
    }
    private val coordinatorA = SimpleV1PlatformCoordinator(authorityA, a, clock, direct)
    private val coordinatorB = SimpleV1PlatformCoordinator(authorityB, b, clock, direct)

    @After
    fun close() = databases.forEach { it.close() }

    /** One session on loopback: [requester] offers what it has for [acceptor], which offers nothing. */
    private suspend fun session(
        requester: SimpleV1PlatformCoordinator,
        requesterId: NodeId,
        acceptor: SimpleV1PlatformCoordinator,
        acceptorId: NodeId,
    ): Pair<SimpleV1SocketSessionResult, SimpleV1SocketSessionResult> = coroutineScope {
        // The requester's transfers are taken from its coordinator before the session starts, so
        // the session carries only what was queued at that moment.
        val transfers = requester.prepareTransfers(acceptorId, RoutingMessageLayer.D)
        // Both ends are given the same identity, with the requester's id first and fixed boot ids
        // and ticket.
        val identity = SimpleV1SessionIdentity(requesterId.value, acceptorId.value, "boot-aaaa1", "boot-bbbb1", "ticket-0001", 0L)
        // Port 0 lets the system pick a free port, with a backlog of one, bound to loopback only.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val accepted = async(Dispatchers.IO) { server.accept() }
            Socket(InetAddress.getLoopbackAddress(), server.localPort).use { requesterSocket ->
                accepted.await().use { acceptorSocket ->
                    val runA = async(Dispatchers.IO) {
                        // true marks the requesting end; the acceptor's session passes false and
                        // sends no transfers of its own.
                        SimpleV1SocketSession(
                            requesterSocket, requester, requesterId.value, acceptorId.value, identity, true,
                            SimpleV1PeerRole.NORMAL, SimpleV1PeerRole.NORMAL, transfers,
                        ).run()
                    }
                    val runB = async(Dispatchers.IO) {
                        SimpleV1SocketSession(
                            acceptorSocket, acceptor, acceptorId.value, requesterId.value, identity, false,
                            SimpleV1PeerRole.NORMAL, SimpleV1PeerRole.NORMAL, emptyList(),
                        ).run()
                    }
                    // Waits for both sessions; the pair is (requester result, acceptor result).
                    runA.await() to runB.await()
                }
            }
        }
    }

    @Test
    fun aRecordAndItsAcknowledgementCrossBetweenTwoCoordinators() = runBlocking {
        // The padded body " hello " is stored as "hello", as the payload check on B shows.
        val created = coordinatorA.enqueueLocalRecord(PrototypeRecordKind.TEXT, " hello ", b) as LocalRecordCreateResult.Stored
        assertEquals(1, coordinatorA.prepareTransfers(b, RoutingMessageLayer.D).size)

        val (resultA, resultB) = session(coordinatorA, a, coordinatorB, b)

        // On failure the message shows A's whole result.
        assertTrue(resultA.toString(), resultA.completed && resultB.completed)
        assertEquals(1, resultA.exactAcknowledgementCount)
        assertEquals(1, resultB.inboundCommitCount)
        // B's newly committed inbound record equals the record A created, so the record id and
        // fields survive the transfer.
        assertEquals(listOf(created.record), resultB.newlyCommittedInboundRecords)
        assertEquals("hello", String(authorityB.record(created.record.recordId)!!.canonicalPayload.copyBytes()))
        // B's exact acknowledgement moves A's record to DELIVERED, and nothing is left to prepare
        // for B afterwards.
        assertEquals(UserVisibleDeliveryState.DELIVERED, authorityA.deliveryState(created.record.recordId))
        assertEquals(emptyList<SimpleV1PreparedTransfer>(), coordinatorA.prepareTransfers(b, RoutingMessageLayer.D))
    }

    @Test
    fun aThreadReadOnOneNodeShowsAsReadOnTheOther() = runBlocking {
        coordinatorA.enqueueLocalRecord(PrototypeRecordKind.TEXT, "one", b)
        coordinatorA.enqueueLocalRecord(PrototypeRecordKind.TEXT, "two", b)
        session(coordinatorA, a, coordinatorB, b)

        // The label function turns a peer id into the label shown for it; here "node-a" becomes
        // "peer node-a".
        coordinatorB.publishUiProjection { "peer ${it.value}" }
        val received = PrototypeMeshState.snapshot.value
        // Both texts from node-a are unread on B, counted under the sender's node id.
        assertEquals(mapOf("node-a" to 2), received.unreadTextByPeerNodeId)
        assertEquals(setOf("one", "two"), received.messages.map { it.body }.toSet())
        assertEquals(setOf("peer node-a"), received.messages.map { it.peerLabel }.toSet())

        // Marking the thread read returns 2, one for each text; after republishing, the unread map
        // is empty.
        assertEquals(2, coordinatorB.markThreadRead(a))
        coordinatorB.publishUiProjection { it.value }
        assertEquals(emptyMap<String, Int>(), PrototypeMeshState.snapshot.value.unreadTextByPeerNodeId)

        // The read facts travel back to the sender in the next session.
        val (fromB, toA) = session(coordinatorB, b, coordinatorA, a)
        assertEquals(2, fromB.exactAcknowledgementCount)
        assertEquals(2, toA.inboundCommitCount)
        coordinatorA.publishUiProjection { it.value }
        // After A publishes its own projection, both of its sent messages show READ.
        assertEquals(listOf("READ", "READ"), PrototypeMeshState.snapshot.value.messages.map { it.deliveryState })
    }
}
