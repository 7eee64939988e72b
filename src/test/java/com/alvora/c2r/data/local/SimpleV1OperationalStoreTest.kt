/*
 * Drives the SimpleV1 operational store through local record creation with its outbound work,
 * acknowledgement by a delivery fact, inbound record and fact commits, retry scheduling, bounded
 * retention, and legacy import gated by migration state. The helpers build a direct message from
 * node-a to node-b and a destination-stored fact issued by b back to a. They also build pending
 * work toward b keyed to that fact's receipt id, so only a fact of the same type and content
 * acknowledges the work. The deterministic clock starts at T0 and moves only through advanceTo.
 */
package com.alvora.c2r.data.local

import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.DeterministicClock
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val T0 = 1_700_000_000_000L
private const val HOUR = 3_600_000L

@RunWith(RobolectricTestRunner::class)
class SimpleV1OperationalStoreTest {
    private val clock = DeterministicClock(EpochMillis(T0))
    private val store = openSimpleV1OperationalStore(ApplicationProvider.getApplicationContext(), clock)
    private val a = NodeId("node-a")
    private val b = NodeId("node-b")

    @After
    fun close() = store.close()

    /**
     * The record lives 24 hours by default; work from the helper below expires after one hour,
     * sooner than its record.
     */
    private fun record(id: String = "rec-1", text: String = "hello", expiresAt: Long = T0 + 24 * HOUR) =
        SimpleV1RecordCanonicalV1.create(
            RecordId(id), a, OperationalEndpoint.Node(b), RecordType.DIRECT_MESSAGE, text.toByteArray(),
            EpochMillis(T0), EpochMillis(expiresAt), 8,
        )

    /**
     * The fact type feeds the receipt id: a RELAY_STORED fact for the same record has a different
     * receipt than the default.
     */
    private fun fact(record: SimpleV1Record, type: DeliveryFactType = DeliveryFactType.DESTINATION_STORED) =
        DeliveryFact.create(type, record.recordId, record.contentHash, b, OperationalEndpoint.Node(a), null, EpochMillis(T0 + 10))

    private fun work(record: SimpleV1Record, expiresAt: Long = T0 + HOUR) = OutboundWork.pending(
        OutboundSubject.Record(record.recordId), fact(record).receiptId, OperationalEndpoint.Node(b),
        record.finalDestination, MessageLayer.DIRECT, 1, 0, 0, EpochMillis(T0), expiresAt = EpochMillis(expiresAt),
    )

    /**
     * Casting to Stored makes any other outcome fail the case immediately.
     */
    private suspend fun createLocal(record: SimpleV1Record, work: OutboundWork = work(record)) =
        store.createLocalRecord(LocalRecordCreateRequest(record, a, work)) as LocalRecordCreateResult.Stored

    @Test
    fun aLocalRecordIsQueuedThenDeliveredByItsAcknowledgement() = runBlocking {
        val record = record()
        val work = work(record)
        val created = createLocal(record, work)
        assertFalse(created.recordWasReplay || created.outboundWorkWasReused)
        assertEquals(work, created.outboundWork)
        // Repeating the same request is reported as a replay of both the record and its work;
        // nothing new is stored.
        val again = createLocal(record, work)
        assertTrue(again.recordWasReplay && again.outboundWorkWasReused)

        assertEquals(record, store.record(record.recordId))
        assertEquals(listOf(record), store.recentRecords(10))
        assertEquals(listOf(work), store.readyOutboundWork(EpochMillis(T0 + 1), 10))
        // Before any acknowledgement the record reads as SENDING.
        assertEquals(UserVisibleDeliveryState.SENDING, store.deliveryState(record.recordId))

        // A fact for another receipt does not acknowledge the work.
        val relayFact = fact(record, DeliveryFactType.RELAY_STORED)
        // The work expects the destination-stored receipt, so the relay fact is refused with
        // RECEIPT_MISMATCH and the work stays pending.
        assertEquals(
            OutboundAcknowledgementResult.Rejected(work.workId, OutboundAcknowledgementRejection.RECEIPT_MISMATCH),
            store.acknowledgeRecordWork(work.workId, relayFact),
        )
        val fact = fact(record)
        val acked = store.acknowledgeRecordWork(work.workId, fact) as OutboundAcknowledgementResult.Acknowledged
        assertFalse(acked.wasReplay)
        assertEquals(OutboundWorkState.ACKED, acked.work.state)
        // Acknowledging again with the same fact succeeds as a replay and changes nothing.
        assertTrue((store.acknowledgeRecordWork(work.workId, fact) as OutboundAcknowledgementResult.Acknowledged).wasReplay)

        assertEquals(UserVisibleDeliveryState.DELIVERED, store.deliveryState(record.recordId))
        assertEquals(listOf(fact), store.factsForRecord(record.recordId, 10))
        assertEquals(fact, store.deliveryFact(fact.receiptId))
        // ACKED work is no longer returned as ready.
        assertEquals(emptyList<OutboundWork>(), store.readyOutboundWork(EpochMillis(T0 + 1), 10))
    }

    @Test
    fun anInboundRecordIsCommittedOnceAndAConflictingCopyIsQuarantined() = runBlocking {
        val record = record()
        // Node b is both receiver and final destination, with a as the previous hop and no relay
        // work.
        val request = ReceiverRecordCommitRequest(record, receivingNodeId = b, previousHopNodeId = a, relayWork = null)
        val committed = store.commitInboundRecord(request) as ReceiverRecordCommitResult.Committed
        // The acknowledgement carries the receipt of a destination-stored fact from b to a, the
        // same receipt the fact helper yields.
        assertEquals(fact(record).receiptId, committed.acknowledgement.receiptId)
        assertFalse(committed.recordWasReplay || committed.factWasReplay)
        val replay = store.commitInboundRecord(request) as ReceiverRecordCommitResult.Committed
        assertTrue(replay.recordWasReplay && replay.factWasReplay)
        assertEquals(UserVisibleDeliveryState.DELIVERED, store.deliveryState(record.recordId))

        // Changed text under the same id gives a different content hash. The commit is quarantined
        // with both hashes and a reason code, and the first record stays stored.
        val changed = record(text = "changed")
        assertEquals(
            ReceiverRecordCommitResult.Quarantined(record.recordId, record.contentHash, changed.contentHash, "SIMPLE_V1_RECORD_HASH_CONFLICT"),
            store.commitInboundRecord(request.copy(record = changed)),
        )
        assertEquals(record, store.record(record.recordId))
    }

    @Test
    fun anInboundFactIsCommittedOnlyForItsKnownRecord() = runBlocking {
        val record = record()
        createLocal(record)
        val fact = fact(record)
        // The fact's record was created locally above, so the commit succeeds and returns the
        // stored fact and its confirmation.
        val committed = store.commitInboundFact(fact) as InboundFactCommitResult.Committed
        assertEquals(fact, committed.storedFact)
        assertEquals(fact.receiptId, committed.confirmation.receiptId)
        assertFalse(committed.wasReplay)
        assertTrue((store.commitInboundFact(fact) as InboundFactCommitResult.Committed).wasReplay)

        // rec-2 was never stored, so its fact is rejected as UNKNOWN_RECORD.
        val unknown = fact(record("rec-2"))
        assertEquals(
            InboundFactCommitResult.Rejected(unknown, FactCommitRejection.UNKNOWN_RECORD),
            store.commitInboundFact(unknown),
        )
    }

    @Test
    fun aRetryNeedsTheAttemptCountTheCallerSaw() = runBlocking<Unit> {
        val record = record()
        val work = work(record)
        createLocal(record, work)
        // Advancing first makes the attempt time T0+100, so lastAttemptAt shows the store reads
        // the clock.
        clock.advanceTo(EpochMillis(T0 + 100))
        val attempted = store.recordOutboundAttempt(work.workId)!!
        assertEquals(1, attempted.attemptCount)
        assertEquals(EpochMillis(T0 + 100), attempted.lastAttemptAt)

        // The caller passes the attempt count it saw (1). The retry stays hidden at T0+200 and
        // becomes ready exactly at T0+5000.
        val retried = store.scheduleOutboundRetry(work.workId, 1, EpochMillis(T0 + 5_000), "TIMEOUT")!!
        assertEquals(EpochMillis(T0 + 5_000), retried.nextEligibleAt)
        assertEquals("TIMEOUT", retried.lastFailureCode)
        assertEquals(emptyList<OutboundWork>(), store.readyOutboundWork(EpochMillis(T0 + 200), 10))
        assertEquals(listOf(retried), store.readyOutboundWork(EpochMillis(T0 + 5_000), 10))
        // A stale count of 0 is rejected with IllegalArgumentException. The inner runBlocking is
        // needed because the assertThrows lambda cannot suspend.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.scheduleOutboundRetry(work.workId, 0, EpochMillis(T0 + 9_000), "TIMEOUT") }
        }
    }

    @Test
    fun retentionExpiresDueWorkThenDeletesTheExpiredRecord() = runBlocking {
        // The record expires at T0+2h and its work at T0+1h, so one retention pass can expire the
        // work while the record is still live.
        val record = record(expiresAt = T0 + 2 * HOUR)
        val work = work(record)
        createLocal(record, work)
        // The first argument is T0+1h and the other three are T0. At that point the work is due to
        // expire and the record is not, giving 1 expired and 0 deleted.
        val first = store.runBoundedRetention(EpochMillis(T0 + HOUR), EpochMillis(T0), EpochMillis(T0), EpochMillis(T0), 10)
        assertEquals(1, first.expiredPendingWork)
        assertEquals(0, first.deletedRecords)
        // Never attempted, the expired row still reads back without an attempt time.
        val expired = store.outboundWork(work.workId)!!
        assertEquals(OutboundWorkState.EXPIRED, expired.state)
        assertNull(expired.lastAttemptAt)
        // Work that expired without delivery makes the record read as FAILED.
        assertEquals(UserVisibleDeliveryState.FAILED, store.deliveryState(record.recordId))

        val later = EpochMillis(T0 + 3 * HOUR)
        // At T0+3h for every argument, the terminal work row and the now-expired record are both
        // deleted.
        val second = store.runBoundedRetention(later, later, later, later, 10)
        assertEquals(1, second.deletedTerminalWork)
        assertEquals(1, second.deletedRecords)
        assertNull(store.record(record.recordId))
        assertNull(store.outboundWork(work.workId))
    }

    @Test
    fun aLegacyBatchImportsOnlyWhileTheMigrationIsOpen() = runBlocking {
        val record = record()
        val batch = SimpleV1ImportBatch(listOf(record), listOf(fact(record)), listOf(work(record)), emptyList())
        // Before beginMigration any import is refused with MIGRATION_NOT_ACTIVE.
        assertEquals(SimpleV1ImportResult.Rejected(null, "MIGRATION_NOT_ACTIVE"), store.importBatch(batch))

        val summary = MigrationDatasetSummary(1, 1, 1, 0, null)
        store.beginMigration(1, summary)
        // While a migration is open, the operational runtime reports not ready.
        assertFalse(store.isOperationalRuntimeReady())
        assertEquals(SimpleV1ImportResult.Imported(SimpleV1ImportCounts(1, 0, 1, 0, 1, 0, 0, 0)), store.importBatch(batch))
        // The same batch imported a second time yields the counts shifted by one slot, so repeated
        // rows are counted apart from new ones.
        assertEquals(SimpleV1ImportResult.Imported(SimpleV1ImportCounts(0, 1, 0, 1, 0, 1, 0, 0)), store.importBatch(batch))
        // The summary given to beginMigration has no aggregate hash, so the imported summary's
        // hash is cleared before comparing.
        assertEquals(summary, store.importedMigrationSummary().copy(aggregateHash = null))

        assertTrue(store.completeMigration(summary).isComplete)
        assertTrue(store.isOperationalRuntimeReady())
        // Once the migration is complete, imports are refused again, now with
        // MIGRATION_ALREADY_COMPLETE.
        assertEquals(SimpleV1ImportResult.Rejected(null, "MIGRATION_ALREADY_COMPLETE"), store.importBatch(batch))
    }
}
