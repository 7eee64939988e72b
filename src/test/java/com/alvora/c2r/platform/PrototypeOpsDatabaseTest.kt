/*
 * Exercises the DAO of the prototype ops database: record inserts that ignore a repeated id,
 * unread counts by origin, marking records read, failure updates, server receipt candidates,
 * field-test events grouped by session, gateway candidates, and the latest gateway batch. Each
 * test opens the database through openPrototypeOpsDatabase and closes it afterwards.
 */
package com.alvora.c2r.platform

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrototypeOpsDatabaseTest {
    private val database = openPrototypeOpsDatabase(ApplicationProvider.getApplicationContext())
    private val dao = database.dao()

    @After
    fun close() = database.close()

    /**
     * Builds an inbound, received TEXT record from n2 by default, with both of its timestamps set
     * to at.
     */
    private fun record(
        id: String,
        kind: String = "TEXT",
        origin: String = "n2",
        direction: String = "INBOUND",
        state: String = "RECEIVED",
        at: Long = 1_000,
        gateway: Boolean = false,
    ) = PrototypeOpsRecordEntity(
        id, kind, origin, "author", "body $id", at, at, 0, 4, direction, state,
        relayEligible = true, gatewayEligible = gateway, lastPeerNodeId = null, attemptCount = 0, failureReason = null,
    )

    @Test
    fun recordsAreStoredCountedAsUnreadAndMarkedRead() = runBlocking {
        // With no rows, the latest creation time is 0, not null.
        assertEquals(0L, dao.latestRecordCreatedAtEpochMillis())
        val inbound = record("r1")
        // The first insert returns row id 1; a repeated id returns -1.
        assertEquals(1L, dao.insertRecord(inbound))
        dao.insertRecord(record("r2", at = 2_000))
        dao.insertRecord(record("r3", origin = "me", direction = "OUTBOUND", state = "QUEUED", at = 3_000))
        // A second insert of a known id is ignored and keeps the first row.
        assertEquals(-1L, dao.insertRecord(inbound.copy(body = "changed")))

        assertEquals(inbound, dao.getRecord("r1"))
        // The newest creation time is r3's 3_000.
        assertEquals(3_000L, dao.latestRecordCreatedAtEpochMillis())
        // Only inbound TEXT records are counted: n2 has r1 and r2, while the outbound r3 is left
        // out.
        assertEquals(listOf(PrototypeUnreadTextCount("n2", 2)), dao.unreadInboundTextCounts())
        assertEquals(listOf("r1", "r2"), dao.unreadInboundTextRecordIds("n2"))
        // Only the queued outbound r3 is waiting to go out as a mesh frame.
        assertEquals(listOf("r3"), dao.pendingMeshFrames(10).map { it.recordId })

        // The call returns the number of rows it changed, so two reads empty the unread counts.
        assertEquals(2, dao.markRecordsRead(listOf("r1", "r2"), 4_000))
        assertEquals(emptyList<PrototypeUnreadTextCount>(), dao.unreadInboundTextCounts())
        // One row is updated: its attempt count goes from 0 to 1 and its last peer becomes n2.
        assertEquals(1, dao.updateRecordFailure("r3", "RETRY_PENDING", 5_000, "n2", null))
        val failed = dao.getRecord("r3")!!
        assertEquals(1, failed.attemptCount)
        assertEquals("n2", failed.lastPeerNodeId)
    }

    @Test
    fun aServerReceiptEventTakesTheRecordOutOfTheReceiptCandidates() = runBlocking {
        // An inbound SERVER_TEXT record from SERVER starts out as a receipt candidate.
        dao.insertRecord(record("s1", kind = "SERVER_TEXT", origin = "SERVER"))
        assertEquals(listOf("s1"), dao.serverInboundReceiptCandidates(10).map { it.recordId })
        val event = PrototypeDeliveryEventEntity("e1", "s1", "SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER", null, 2_000, "ok")
        // A second insert of the same event id returns -1, and the record stays out of the
        // candidates.
        assertEquals(1L, dao.insertDeliveryEvent(event))
        assertEquals(-1L, dao.insertDeliveryEvent(event))
        assertEquals(emptyList<String>(), dao.serverInboundReceiptCandidates(10).map { it.recordId })
    }

    @Test
    fun fieldTestEventsAreGroupedBySession() = runBlocking {
        // The events are inserted out of time order, and f4 has no session.
        dao.insertFieldTestEvent(PrototypeFieldTestEventEntity("f2", "PROBE", 2_000, "b", "session-1"))
        dao.insertFieldTestEvent(PrototypeFieldTestEventEntity("f1", "PROBE", 1_000, "a", "session-1"))
        dao.insertFieldTestEvent(PrototypeFieldTestEventEntity("f3", "PROBE", 1_500, "c", "session-2"))
        dao.insertFieldTestEvent(PrototypeFieldTestEventEntity("f4", "NOTE", 1_600, "d", null))

        assertEquals(4, dao.countFieldTestEvents())
        // f4 has a null session, so it counts toward the total but is neither uploadable nor a
        // session.
        assertEquals(3, dao.countUploadableFieldTestEvents())
        assertEquals(2, dao.countFieldTestSessions())
        // Within session-1 the events come back in time order, f1 at 1_000 before f2 at 2_000.
        assertEquals(listOf("f1", "f2"), dao.fieldTestEventsForSession("session-1").map { it.eventId })
        // The expected order f1, f2, f3 is not time order, since f3 at 1_500 is older than f2 at
        // 2_000.
        assertEquals(listOf("f1", "f2", "f3"), dao.uploadableFieldTestEvents().map { it.eventId })
        // Clearing removes all four events, including the one without a session.
        assertEquals(4, dao.clearFieldTestEvents())
    }

    @Test
    fun gatewayCandidatesLeaveOnceReadyAndTheNewestBatchIsLatest() = runBlocking {
        assertNull(dao.latestGatewayBatch())
        dao.insertRecord(record("sos1", kind = "SOS", origin = "me", direction = "OUTBOUND", state = "QUEUED", gateway = true))
        dao.insertRecord(record("t1", origin = "me", direction = "OUTBOUND", state = "QUEUED", gateway = true))
        // Both records are gateway-eligible and queued, yet only the SOS is a candidate, not the
        // TEXT.
        assertEquals(listOf("sos1"), dao.gatewayCandidates(10).map { it.recordId })
        assertEquals(1, dao.countGatewayPending())

        assertEquals(1, dao.markRecordsGatewayReady(listOf("sos1"), 2_000))
        // Once sos1 is marked ready, it no longer counts as pending.
        assertEquals(0, dao.countGatewayPending())
        val older = PrototypeGatewayBatchEntity("b1", 1_000, 1, "EXPORTED", "h1", "[]", null)
        val newer = PrototypeGatewayBatchEntity("b2", 2_000, 1, "FAILED", "h2", "[]", "timeout")
        // The newer batch is inserted first, so latestGatewayBatch must pick by time, not by
        // insert order.
        dao.insertGatewayBatch(newer)
        dao.insertGatewayBatch(older)
        assertEquals(newer, dao.latestGatewayBatch())
    }
}
