/*
 * Tests PrototypeOpsRepository against a real prototype ops database in the Robolectric
 * application context. It covers how field-test evidence is counted and uploaded, when clearing
 * that data is refused, and how local records are batched for a gateway. Most results are read
 * from the global PrototypeMeshState.snapshot, which the repository updates as a side effect of
 * each call. The repository has a fixed node id and label and a clock that moves forward one
 * millisecond per read, so no two stamps it takes are equal.
 */
package com.alvora.c2r.platform

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrototypeOpsRepositoryTest {
    /**
     * Starting point for the test clock: the first read returns 1_700_000_000_000, the next
     * 1_700_000_000_001, and so on, because the lambda below post-increments it.
     */
    private var now = 1_700_000_000_000L
    private val repository = PrototypeOpsRepository(
        openPrototypeOpsDatabase(ApplicationProvider.getApplicationContext()),
        "N-0000000000000000000000aa",
        "Ann",
        clock = { now++ },
    )

    @After
    fun close() = repository.close()

    /**
     * Records evidence for session "ft-1" on the Direct path to node bb as the sender; only the
     * evidence type and its sequence number change between calls.
     */
    private suspend fun evidence(type: String, sequence: Int) = repository.recordFieldTestEvidence(
        "ft-1", "Direct", "N-0000000000000000000000bb", "sender", type, sequence, null, "sending",
    )

    @Test
    fun fieldTestEvidenceIsRecordedBatchedForUploadAndCleared() = runBlocking {
        // A blank checkpoint is sent before any session is begun, and the run below still proceeds
        // normally.
        repository.recordFieldCheckpoint("  ")
        repository.beginFieldTestSession("ft-1", "Direct", "N-0000000000000000000000bb", "sender")
        // Beginning a session makes it visible in the snapshot straight away with stage
        // "starting".
        assertEquals("starting", PrototypeMeshState.snapshot.value.fieldTest.stage)
        // The padded, lower-case type is counted as a send attempt, so together with the next call
        // sentCount reaches 2.
        evidence(" send_attempt ", 1)
        evidence("SEND_ATTEMPT", 2)
        evidence("DESTINATION_ACK_RECEIVED", 1)
        // The same session, type and sequence make the same event, so a repeat is not counted twice.
        evidence("SEND_ATTEMPT", 2)

        // Three distinct evidence events give two sends and one destination ACK; the resent
        // sequence 2 is not counted again.
        val progress = PrototypeMeshState.snapshot.value.fieldTest
        assertEquals(2, progress.sentCount)
        assertEquals(1, progress.destinationAckCount)
        assertEquals(4, PrototypeMeshState.snapshot.value.operations.fieldEventCount)
        assertEquals(1, PrototypeMeshState.snapshot.value.fieldData.storedSessionCount)

        // Finishing with a blank reason while only one of the two sends has its destination ACK
        // leaves the status "incomplete".
        repository.finishFieldTestSession("ft-1", "Direct", "N-0000000000000000000000bb", "sender", " ")
        assertEquals("incomplete", PrototypeMeshState.snapshot.value.fieldTest.status)
        // A second session of the same quantum that ends later, or the server ACK set, is stored but
        // leaves the test finished.
        evidence("DESTINATION_ACK_RECEIVED", 2)
        repository.recordServerAckSet("ft-1", "Direct", "N-0000000000000000000000bb", "sender", "ok")
        assertEquals("incomplete", PrototypeMeshState.snapshot.value.fieldTest.status)
        // single() requires exactly one upload batch, and it must carry the one stored session.
        val batch = repository.prepareFieldTestUploadBatches("1.0").single()
        assertEquals(1, batch.sessionCount)
        assertTrue(batch.payloadJson.contains("ft-1"))

        // Clearing returns a count of 106 for this run's data, after which no upload batch can be
        // prepared.
        assertEquals(106, repository.clearFieldTestData())
        assertEquals(emptyList<PrototypeFieldTestUploadBatch>(), repository.prepareFieldTestUploadBatches("1.0"))
    }

    @Test
    fun evidenceOutsideTheMeasuredRulesIsRefusedAndAnActiveTestIsNotCleared() = runBlocking {
        // Sequence 101 is outside the accepted range, and MANUAL_CHECKPOINT is not accepted as an
        // evidence type; both throw before anything is stored.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { evidence("SEND_ATTEMPT", 101) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { evidence("MANUAL_CHECKPOINT", 1) } }
        evidence("SEND_ATTEMPT", 1)
        // The evidence left the session active, so its data stays.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.clearFieldTestData() } }
        // Rejecting a start takes the test out of its active state, so the following clear
        // succeeds and returns 1.
        repository.rejectFieldTestStart("Direct", "N-0000000000000000000000bb", "no peer")
        assertEquals(1, repository.clearFieldTestData())
    }

    @Test
    fun gatewayBatchesTakeEachServerBoundReportOnce() = runBlocking {
        // The SOS body is trimmed and its line break becomes one space: "  trapped\non roof " is
        // stored as "trapped on roof".
        assertEquals("trapped on roof", repository.createLocalRecord(PrototypeRecordKind.SOS, "  trapped\non roof ").body)
        // A TEXT record needs a target peer; the same call without targetPeerNodeId throws
        // IllegalArgumentException.
        repository.createLocalRecord(PrototypeRecordKind.TEXT, "hi", targetPeerNodeId = "N-0000000000000000000000bb")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.createLocalRecord(PrototypeRecordKind.TEXT, "hi") }
        }

        // Only the SOS is server-bound, so the batch holds one record and the snapshot's
        // gatewayReadyCount reports one.
        val ready = repository.prepareGatewayBatch() as PrototypeGatewayBatchResult.Ready
        assertEquals(1, ready.recordCount)
        assertEquals(1, PrototypeMeshState.snapshot.value.operations.gatewayReadyCount)
        // The record already taken by the first batch is not offered again, so the second call
        // returns Empty.
        assertEquals(PrototypeGatewayBatchResult.Empty, repository.prepareGatewayBatch())
        // With two records stored, the inventory version begins with "2-".
        assertTrue(repository.inventoryVersion().startsWith("2-"))
    }
}
