/*
 * Checks the simple v1 delivery model. This covers canonical records whose content hash covers
 * every field, delivery facts whose receipt id is a SHA-256 of the fact identity, and outbound
 * work whose invariants are enforced again on each copy. It also covers the projection of facts
 * and work into a user-visible delivery state. The sha256 helper recomputes expected ids as
 * lowercase hex, pinning the exact identity strings the model must hash.
 */
package com.alvora.c2r.core.model

import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.Test

class SimpleV1ModelTest {
    private val t0 = 1_700_000_000_000L
    private val alice = NodeId("node-a")
    private val bob = NodeId("node-b")

    /**
     * Two lowercase hex digits per digest byte, matching the form of the model's hash values.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun record(
        payload: ByteArray = byteArrayOf(1, 2, 3),
        destination: OperationalEndpoint = OperationalEndpoint.Node(bob),
        sequence: OriginSequence? = null,
    ) = SimpleV1RecordCanonicalV1.create(
        RecordId("rec-1"), alice, destination, RecordType.DIRECT_MESSAGE, payload,
        EpochMillis(t0), EpochMillis(t0 + 60_000), maxHops = 8, originSequence = sequence,
    )

    /**
     * Bob reports about the record back to Alice's node.
     */
    private fun fact(type: DeliveryFactType, record: SimpleV1Record, committedAt: Long = t0 + 5) =
        DeliveryFact.create(type, record.recordId, record.contentHash, bob, OperationalEndpoint.Node(alice), committedAt = EpochMillis(committedAt))

    /**
     * Pending work for rec-1 to Bob through a relay, queued at T0 and expiring 60 s later.
     */
    private fun work(destination: OperationalEndpoint = OperationalEndpoint.Node(bob)) = OutboundWork.pending(
        subject = OutboundSubject.Record(RecordId("rec-1")),
        expectedAcknowledgementReceiptId = ReceiptId(sha256("ack")),
        nextHop = OperationalEndpoint.Node(NodeId("relay-1")),
        finalDestination = destination,
        messageLayer = MessageLayer.DIRECT,
        urgency = 1,
        routeRevision = 0,
        hopCount = 0,
        firstQueuedAt = EpochMillis(t0),
        expiresAt = EpochMillis(t0 + 60_000),
    )

    @Test
    fun contentHashBindsEveryRecordField() {
        val record = record()
        assertTrue(SimpleV1RecordCanonicalV1.validate(record))
        assertSame(record, SimpleV1RecordCanonicalV1.requireValid(record))
        assertEquals(record.contentHash, record().contentHash)
        val variants = listOf(record(payload = byteArrayOf(1, 2, 4)), record(destination = OperationalEndpoint.Server), record(sequence = OriginSequence(1)))
        // Three single-field variants plus the original must give four distinct hashes.
        assertEquals(4, (variants.map { it.contentHash } + record.contentHash).toSet().size)
        // copy keeps the old contentHash, so each changed field leaves the hash stale and
        // validation fails.
        val tampered = listOf(
            record.copy(maxHops = 9),
            record.copy(expiresAt = EpochMillis(t0 + 1)),
            record.copy(canonicalPayload = CanonicalRecordPayload.copyOf(byteArrayOf(1, 2))),
            record.copy(originSequence = OriginSequence(1)),
        )
        for (copy in tampered) {
            assertFalse(SimpleV1RecordCanonicalV1.validate(copy))
            assertFailsWith<IllegalArgumentException> { SimpleV1RecordCanonicalV1.requireValid(copy) }
        }
    }

    @Test
    fun receiptIdIsTheHashOfTheFactIdentityAlone() {
        val record = record()
        val stored = fact(DeliveryFactType.DESTINATION_STORED, record)
        // The identity is pipe-joined: fact type, record id, content hash, reporting node,
        // endpoint, then two mission fields, which are empty here. committedAt is excluded, as the
        // next line shows.
        assertEquals(sha256("destination_stored|rec-1|${record.contentHash.value}|node-b|NODE:node-a||"), stored.receiptId.value)
        assertEquals(stored.receiptId, fact(DeliveryFactType.DESTINATION_STORED, record, committedAt = t0 + 99).receiptId)
        val mission = MissionRevisionRef(MissionId("m-1"), 2)
        assertEquals(
            sha256("mission_event|rec-1|${record.contentHash.value}|node-b|SERVER|m-1|2"),
            DeliveryFact.deterministicReceiptId(DeliveryFactType.MISSION_EVENT, record.recordId, record.contentHash, bob, OperationalEndpoint.Server, mission).value,
        )
        // A MISSION_EVENT fact without a mission reference is refused.
        assertFailsWith<IllegalArgumentException> { fact(DeliveryFactType.MISSION_EVENT, record) }
        assertFailsWith<IllegalArgumentException> { stored.copy(factType = DeliveryFactType.READ) }
        assertFailsWith<IllegalArgumentException> { stored.copy(committedAt = EpochMillis(0)) }
    }

    @Test
    fun outboundWorkKeepsItsIdentityAndStateRules() {
        val work = work()
        assertEquals(OutboundWorkState.PENDING, work.state)
        assertEquals(work.firstQueuedAt, work.nextEligibleAt)
        // The work id hashes the subject kind, record id and final destination.
        assertEquals(sha256("record|rec-1|NODE:node-b"), work.workId.value)
        // Rerouting keeps the id; another subject or destination needs another id.
        work.copy(nextHop = OperationalEndpoint.Server, routeRevision = 3)
        assertFailsWith<IllegalArgumentException> { work.copy(finalDestination = OperationalEndpoint.Server) }
        assertFailsWith<IllegalArgumentException> { work.copy(subject = OutboundSubject.Fact(work.expectedAcknowledgementReceiptId)) }
        // Attempts and their time come together.
        work.copy(attemptCount = 1, lastAttemptAt = EpochMillis(t0 + 1), lastFailureCode = "TIMEOUT")
        // An attempt count without an attempt time, or the reverse, is refused.
        assertFailsWith<IllegalArgumentException> { work.copy(attemptCount = 1) }
        assertFailsWith<IllegalArgumentException> { work.copy(lastAttemptAt = EpochMillis(t0)) }
        // Failure codes may not contain a line break.
        assertFailsWith<IllegalArgumentException> { work.copy(lastFailureCode = "bad\ncode") }
        // Expiry must come after the first queue time, and eligibility may not precede it.
        assertFailsWith<IllegalArgumentException> { work.copy(expiresAt = work.firstQueuedAt) }
        assertFailsWith<IllegalArgumentException> { work.copy(nextEligibleAt = EpochMillis(t0 - 1)) }
        // Only the exact expected receipt, with its time, marks work ACKED.
        val acked = work.copy(state = OutboundWorkState.ACKED, acknowledgedReceiptId = work.expectedAcknowledgementReceiptId, acknowledgedAt = EpochMillis(t0 + 2))
        assertFailsWith<IllegalArgumentException> { acked.copy(acknowledgedReceiptId = ReceiptId(sha256("other"))) }
        // ACKED work needs its acknowledgement time, and acknowledged work may not be marked
        // EXPIRED.
        assertFailsWith<IllegalArgumentException> { acked.copy(acknowledgedAt = null) }
        assertFailsWith<IllegalArgumentException> { acked.copy(state = OutboundWorkState.EXPIRED) }
    }

    @Test
    fun userVisibleStateFollowsTheFactThatFitsTheDestination() {
        val toBob = record()
        fun project(record: SimpleV1Record, facts: List<DeliveryFact>, work: List<OutboundWork> = emptyList()) =
            SimpleV1DeliveryProjection.project(record, facts, work)
        // For a node destination, SERVER_ACCEPTED still means SENDING. DESTINATION_STORED means
        // DELIVERED, and READ after it means READ.
        assertEquals(UserVisibleDeliveryState.SENDING, project(toBob, listOf(fact(DeliveryFactType.SERVER_ACCEPTED, toBob))))
        assertEquals(UserVisibleDeliveryState.DELIVERED, project(toBob, listOf(fact(DeliveryFactType.DESTINATION_STORED, toBob))))
        assertEquals(UserVisibleDeliveryState.READ, project(toBob, listOf(fact(DeliveryFactType.DESTINATION_STORED, toBob), fact(DeliveryFactType.READ, toBob))))
        // A fact about other content under the same record id does not count.
        assertEquals(UserVisibleDeliveryState.SENDING, project(toBob, listOf(fact(DeliveryFactType.READ, record(payload = byteArrayOf(9))))))
        val toServer = record(destination = OperationalEndpoint.Server)
        // For a server destination, SERVER_ACCEPTED is the final step.
        assertEquals(UserVisibleDeliveryState.SENT_TO_SERVER, project(toServer, listOf(fact(DeliveryFactType.SERVER_ACCEPTED, toServer))))
        val expired = work().copy(state = OutboundWorkState.EXPIRED)
        // With no facts and only expired work, the record shows FAILED. Any other unexpired work
        // keeps it SENDING.
        assertEquals(UserVisibleDeliveryState.FAILED, project(toBob, emptyList(), listOf(expired)))
        assertEquals(UserVisibleDeliveryState.SENDING, project(toBob, emptyList(), listOf(expired, work(OperationalEndpoint.Server))))
    }
}
