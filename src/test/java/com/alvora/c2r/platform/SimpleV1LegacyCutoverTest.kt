/*
 * Tests SimpleV1LegacyCutover, which moves records from the older prototype ops database into the
 * SimpleV1 operational store. Rows are written straight through the legacy DAO before the cutover
 * runs. ensureComplete then imports them for node-a and leaves the store ready for operational
 * work. A second call, made after another legacy row is added, imports nothing, so the import runs
 * only once.
 */
package com.alvora.c2r.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.model.DeterministicClock
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.data.local.openSimpleV1OperationalStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleV1LegacyCutoverTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The clock is fixed at 1_700_000_100_000, later than both legacy timestamps (…000_000 and
     * …050_000) given to every row.
     */
    private val clock = DeterministicClock(EpochMillis(1_700_000_100_000L))
    private val store = openSimpleV1OperationalStore(context, clock)

    @After
    fun close() = store.close()

    /**
     * Builds a legacy row from its id, kind, origin node, direction, legacy state and last peer;
     * the author, body, times and flags are the same for every row.
     */
    private fun row(id: String, kind: String, origin: String, direction: String, state: String, peer: String?) =
        PrototypeOpsRecordEntity(
            id, kind, origin, "Ann", "body of $id", 1_700_000_000_000L, 1_700_000_050_000L, 0, 4, direction, state,
            relayEligible = false, gatewayEligible = false, lastPeerNodeId = peer, attemptCount = 0, failureReason = null,
        )

    /**
     * Opens the legacy database, inserts the rows and closes it again, so the cutover later reads
     * a closed database holding all the rows.
     */
    private suspend fun legacy(vararg rows: PrototypeOpsRecordEntity) {
        val database = openPrototypeOpsDatabase(context)
        rows.forEach { database.dao().insertRecord(it) }
        database.close()
    }

    @Test
    fun theLegacyDatabaseIsImportedOnce() = runBlocking {
        legacy(
            row("text-0001", "TEXT", "node-a", "OUTBOUND", "SENT_TO_PEER", "node-b"),
            row("text-0002", "TEXT", "node-b", "INBOUND", "RECEIVED", "node-b"),
            row("sos-0001", "SOS", "node-a", "OUTBOUND", "SERVER_ACCEPTED", null),
            // Outbound text with no known peer cannot be addressed and is left behind.
            row("text-0003", "TEXT", "node-a", "OUTBOUND", "QUEUED", null),
        )
        // The store reports not ready until the cutover has run.
        assertFalse(store.isOperationalRuntimeReady())

        SimpleV1LegacyCutover.ensureComplete(context, "node-a", store)
        assertTrue(store.isOperationalRuntimeReady())
        assertEquals(
            setOf("text-0001", "text-0002", "sos-0001"),
            store.recentRecords(10).map { it.recordId.value }.toSet(),
        )
        // Only the text still on its way gets work; the server already holds the SOS.
        val work = store.readyOutboundWork(clock.now(), 10).single()
        assertEquals(OperationalEndpoint.Node(NodeId("node-b")), work.nextHop)
        // The legacy SERVER_ACCEPTED state shows as SENT_TO_SERVER.
        assertEquals(UserVisibleDeliveryState.SENT_TO_SERVER, store.deliveryState(RecordId("sos-0001")))

        // A row added after the first cutover is not imported: the store still holds the original
        // three.
        legacy(row("text-0004", "TEXT", "node-b", "INBOUND", "RECEIVED", "node-b"))
        SimpleV1LegacyCutover.ensureComplete(context, "node-a", store)
        assertEquals(3, store.recentRecords(10).size)
    }
}
