/*
 * Tests SimpleV1ServerCourier, which in one tick talks to the command-center server started by
 * CommandCenterStandIn through SimpleV1ServerMailboxClient. A hello obtains a lease. The tick
 * uploads server-bound records, pulls items for this gateway, commits them through the coordinator
 * and sends receipts. While the lease is held, SimpleV1ExitRouteController has a local label,
 * which makes this node a W0 exit. The second test changes single replies to cover a failed hello,
 * a stop during the hello, and a refused upload.
 */
package com.alvora.c2r.platform

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.data.local.LocalRecordCreateResult
import com.alvora.c2r.data.local.OperationalDatabase
import com.alvora.c2r.data.local.RoomSimpleV1OperationalAuthority
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.platform.simplev1.SimpleV1ServerMailboxClient
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.Reply
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleV1ServerCourierTest {
    private val standIn = CommandCenterStandIn.start()
    private val gateway = NodeId("gateway-1")
    private val database =
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OperationalDatabase::class.java).build()
    /**
     * This clock reads real time rather than a fixed value, so times read here move forward with
     * the server's time.
     */
    private val clock = object : Clock {
        override fun now() = EpochMillis(System.currentTimeMillis())
    }
    private val authority = RoomSimpleV1OperationalAuthority(database, clock)

    /** The gateway reaches the server itself and its neighbours directly. */
    private val routes = object : SimpleV1RouteResolver {
        // The server is reached on the NODE_SERVER layer; any node destination is treated as a
        // direct neighbour.
        override suspend fun resolve(finalDestination: OperationalEndpoint, previousHopNodeId: NodeId?, preferredLayer: MessageLayer) =
            if (finalDestination == OperationalEndpoint.Server) {
                SimpleV1RouteDecision(finalDestination, MessageLayer.NODE_SERVER, 0L)
            } else {
                SimpleV1RouteDecision(finalDestination, MessageLayer.DIRECT, 0L)
            }
    }
    private val coordinator = SimpleV1PlatformCoordinator(authority, gateway, clock, routes)
    private val exitRoutes = SimpleV1ExitRouteController(gateway)
    /**
     * The mailbox client is sent to the server's mailbox URL under the gateway's id and boot id;
     * the courier shares the same coordinator and exit-route controller as the test.
     */
    private val courier = SimpleV1ServerCourier(
        SimpleV1ServerMailboxClient(gateway, "boot-1", endpoint = standIn.mailboxUrl), coordinator, exitRoutes, gateway,
    )

    @After
    fun stop() {
        standIn.stop()
        database.close()
    }

    @Test
    fun aTickUploadsPullsCommitsAndReceipts() = runBlocking {
        val sos = coordinator.enqueueLocalRecord(PrototypeRecordKind.SOS, "trapped") as LocalRecordCreateResult.Stored
        // A mission naming this gateway as the rescuer is queued, so the tick's pull returns it.
        standIn.queueMission(rescueNodeId = gateway.value, helpNodeId = "victim-9", helpLatitude = 14.6, helpLongitude = 121.0)

        // One tick uploads the queued SOS, pulls the mission and commits it, which changes the
        // mission projection.
        val result = courier.tick()
        assertTrue(result.toString(), result.gatewayActive)
        assertEquals(1, result.uploadedRecordCount)
        assertEquals(1, result.pulledRecordCount)
        assertTrue(result.missionProjectionChanged)
        val mission = result.newlyCommittedInboundRecords.single()
        assertEquals(RecordType.MISSION, mission.recordType)
        assertEquals(mission, authority.record(mission.recordId))
        // The accepted upload moves the SOS to SENT_TO_SERVER, and one receipt for the pulled
        // mission reaches the server.
        assertEquals(UserVisibleDeliveryState.SENT_TO_SERVER, authority.deliveryState(sos.record.recordId))
        assertEquals(1, standIn.receipts().size)
        // The accepted lease makes this node a W0 exit.
        assertTrue(exitRoutes.snapshot(clock.now()).localLabel != null)

        // Nothing is left to send or pull, and the same lease serves the next tick.
        val idle = courier.tick()
        // Equality with a result holding only gatewayActive = true means every count is at its
        // default; the server still shows one lease, so no second lease was taken.
        assertEquals(SimpleV1ServerCourierResult(gatewayActive = true), idle)
        assertEquals(1, standIn.leases().size)

        // The rescuer accepts; the mission event goes to the server on the next tick.
        coordinator.publishMissionProjection()
        assertEquals("assigned", PrototypeMeshState.snapshot.value.activeRescueMission?.status)
        // Accepting creates a stored local record, which the tick on the last line uploads.
        assertTrue(coordinator.advanceMissionLifecycle(PrototypeMissionLifecycleStatus.ACCEPTED) is LocalRecordCreateResult.Stored)
        coordinator.publishMissionProjection()
        assertEquals("accepted", PrototypeMeshState.snapshot.value.activeRescueMission?.status)
        // EN_ROUTE cannot be skipped.
        assertEquals(null, coordinator.advanceMissionLifecycle(PrototypeMissionLifecycleStatus.ARRIVED_AREA))
        assertEquals(1, courier.tick().uploadedRecordCount)
    }

    @Test
    fun aFailedHelloLeavesNoGatewayAndARefusedUploadIsRetried() = runBlocking {
        // The next reply becomes a 503 error, so the hello fails and the result carries a
        // non-blank failure code.
        standIn.alterNextReply { Reply(503, "application/json", "{\"ok\":false,\"error\":\"down\"}") }
        val down = courier.tick()
        assertFalse(down.gatewayActive)
        assertTrue(down.failureCode!!.isNotBlank())
        // Nor does a stop while the hello is on its way.
        standIn.alterNextReply { reply -> courier.stop(); reply }
        assertFalse(courier.tick().gatewayActive)
        assertEquals(null, exitRoutes.snapshot(clock.now()).localLabel)

        val sos = coordinator.enqueueLocalRecord(PrototypeRecordKind.SOS, "trapped") as LocalRecordCreateResult.Stored
        // This tick uploads the SOS, which ends in SENT_TO_SERVER.
        courier.tick()
        // The upload answer arrives without the server's fact, so the record is not counted as sent.
        standIn.alterNextReply { r -> r.copy(body = r.body.replace("\"ok\":true", "\"ok\":false")) }
        val refused = coordinator.enqueueLocalRecord(PrototypeRecordKind.RESOURCE, "water") as LocalRecordCreateResult.Stored
        assertEquals(0, courier.tick().uploadedRecordCount)
        assertEquals(UserVisibleDeliveryState.SENT_TO_SERVER, authority.deliveryState(sos.record.recordId))
        // The refused RESOURCE record stays SENDING, so a later tick can upload it again.
        assertEquals(UserVisibleDeliveryState.SENDING, authority.deliveryState(refused.record.recordId))
    }
}
