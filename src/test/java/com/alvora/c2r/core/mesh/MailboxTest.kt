/*
 * Exercises three pieces of mailbox logic. MailboxBatchPolicy judges one upload or downlink batch
 * as a whole and item by item, GatewayMailboxCursorReducer moves a gateway's cursor forward, and
 * ServerMailboxReducer folds destination and read facts into one server mail item. Each returns
 * either an accepted result with a disposition or a rejection with a reason. An identical repeat
 * is reported as IDEMPOTENT_REPLAY rather than applied again.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.mesh.MailboxCursorItemDisposition.REJECTED_EXACTLY
import com.alvora.c2r.core.mesh.MailboxCursorItemDisposition.STORED_TRANSACTIONALLY
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.protocol.HOUR
import com.alvora.c2r.core.protocol.T0
import com.alvora.c2r.core.protocol.testHash
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import org.junit.Test

class MailboxTest {
    /**
     * Small limits make each rule easy to trip: 3 upload and 2 downlink items, 500 bytes per
     * encoded item, 400 per body, 10 per mission field, and 1000 per request or response.
     */
    private val policy = MailboxBatchPolicy(
        MailboxBatchLimits(
            maxRequestBytes = 1000, maxResponseBytes = 1000, maxUploadItems = 3, maxDownlinkItems = 2,
            maxEncodedItemBytes = 500, maxCanonicalBodyBytes = 400, maxMissionFieldBytes = 10,
        ),
    )

    /**
     * The defaults pass every limit, so each call changes only the field it means to break.
     */
    private fun item(id: String, bytes: Int = 100, body: Int = 50, mission: Int = 0, known: Boolean = true, wellFormed: Boolean = true) =
        MailboxBatchItemDescriptor(MailItemId(id), bytes, body, mission, known, wellFormed)

    private fun evaluate(vararg items: MailboxBatchItemDescriptor, direction: MailboxBatchDirection = MailboxBatchDirection.UPLOAD, request: Int = 100, response: Int = 100) =
        policy.evaluate(MailboxBatchDescriptor(direction, request, response, items.toList()))

    @Test
    fun batchPolicyGivesEachItemItsFirstFailingRule() {
        // Item b is both too large (501 > 500) and malformed but is reported MALFORMED_ITEM, so
        // well-formedness is checked first; c, which is only too large, gets the size reason.
        val bounded = assertIs<MailboxBatchEvaluation.Bounded>(evaluate(item("a"), item("b", bytes = 501, wellFormed = false), item("c", bytes = 501)))
        assertEquals(setOf(MailItemId("a")), bounded.acceptedItemIds)
        assertEquals(
            listOf<MailboxBatchItemResult>(
                MailboxBatchItemResult.Accepted(MailItemId("a")),
                MailboxBatchItemResult.Rejected(MailItemId("b"), MailboxItemRejection.MALFORMED_ITEM),
                MailboxBatchItemResult.Rejected(MailItemId("c"), MailboxItemRejection.ENCODED_ITEM_BYTES_EXCEEDED),
            ),
            bounded.itemResults,
        )
        // Each of d, e and f breaks one rule: unknown type, body 401 > 400, and mission field 11 >
        // 10.
        val reasons = assertIs<MailboxBatchEvaluation.Bounded>(evaluate(item("d", known = false), item("e", body = 401), item("f", mission = 11)))
            .itemResults.map { (it as MailboxBatchItemResult.Rejected).reason }
        assertEquals(
            listOf(MailboxItemRejection.UNKNOWN_RECORD_TYPE, MailboxItemRejection.CANONICAL_BODY_BYTES_EXCEEDED, MailboxItemRejection.MISSION_FIELD_BYTES_EXCEEDED),
            reasons,
        )
    }

    @Test
    fun batchPolicyRejectsWholeBatches() {
        val four = arrayOf(item("a"), item("b"), item("c"), item("d"))
        // Four items and a 1001-byte request both break batch limits, and the request size is the
        // one reported.
        assertEquals(MailboxBatchEvaluation.Rejected(MailboxBatchRejection.REQUEST_BYTES_EXCEEDED), evaluate(*four, request = 1001))
        assertEquals(MailboxBatchEvaluation.Rejected(MailboxBatchRejection.RESPONSE_BYTES_EXCEEDED), evaluate(response = 1001))
        assertEquals(MailboxBatchEvaluation.Rejected(MailboxBatchRejection.ITEM_COUNT_EXCEEDED), evaluate(*four))
        // Three items fit the upload limit of 3 but not the downlink limit of 2.
        assertIs<MailboxBatchEvaluation.Bounded>(evaluate(*four.sliceArray(0..2)))
        assertEquals(
            MailboxBatchEvaluation.Rejected(MailboxBatchRejection.ITEM_COUNT_EXCEEDED),
            evaluate(*four.sliceArray(0..2), direction = MailboxBatchDirection.DOWNLINK),
        )
        // A repeated id rejects the whole batch even though the second item differs.
        assertEquals(MailboxBatchEvaluation.Rejected(MailboxBatchRejection.DUPLICATE_ITEM_ID), evaluate(item("a"), item("a", bytes = 1)))
        // A per-item byte limit above the request limit is refused when the limits are built.
        assertFailsWith<IllegalArgumentException> { MailboxBatchLimits(maxRequestBytes = 10, maxEncodedItemBytes = 11) }
    }

    @Test
    fun gatewayCursorAdvancesReplaysAndRejects() {
        val gateway = NodeId("gw-1")
        val covered = listOf(MailboxCursorItemResult(MailItemId("a"), STORED_TRANSACTIONALLY), MailboxCursorItemResult(MailItemId("b"), REJECTED_EXACTLY))
        val command = GatewayMailboxCursorAdvance(gateway, 5, MailboxCursorToken("t5"), covered)
        // From an empty cursor, position 5 is applied and stored with its token and covered items
        // unchanged.
        val applied = assertIs<MailboxCursorReduction.Accepted>(GatewayMailboxCursorReducer.advance(GatewayMailboxCursorState(gateway), command))
        assertEquals(ServerMailboxDisposition.APPLIED, applied.disposition)
        val state = applied.state
        assertEquals(GatewayMailboxCursorState(gateway, 5, MailboxCursorToken("t5"), covered), state)
        // The same command again is a replay that leaves the state as is, while a higher position,
        // 9, is accepted.
        assertEquals(MailboxCursorReduction.Accepted(state, ServerMailboxDisposition.IDEMPOTENT_REPLAY), GatewayMailboxCursorReducer.advance(state, command))
        assertEquals(9, GatewayMailboxCursorReducer.advance(state, command.copy(position = 9)).state.position)

        fun reason(command: GatewayMailboxCursorAdvance) =
            assertIs<MailboxCursorReduction.Rejected>(GatewayMailboxCursorReducer.advance(state, command)).also { assertSame(state, it.state) }.reason
        // At position 5, reversed coverage or another token is a conflict, not a replay, and
        // position 4 is stale; each rejection returns the same state object.
        assertEquals(MailboxCursorRejection.POSITION_CONFLICT, reason(command.copy(coveredItems = covered.reversed())))
        assertEquals(MailboxCursorRejection.POSITION_CONFLICT, reason(command.copy(token = MailboxCursorToken("other"))))
        assertEquals(MailboxCursorRejection.STALE_POSITION, reason(command.copy(position = 4)))
        // Position 6 is ahead of 5, so each of these fails only on its own rule.
        assertEquals(MailboxCursorRejection.GATEWAY_MISMATCH, reason(command.copy(gatewayNodeId = NodeId("gw-2"), position = 6)))
        assertEquals(MailboxCursorRejection.EMPTY_COVERAGE, reason(command.copy(position = 6, coveredItems = emptyList())))
        assertEquals(MailboxCursorRejection.DUPLICATE_ITEM_RESULT, reason(command.copy(position = 6, coveredItems = covered + covered[0].copy(disposition = REJECTED_EXACTLY))))
        val tooMany = List(GatewayMailboxCursorReducer.MAX_CURSOR_ITEMS + 1) { MailboxCursorItemResult(MailItemId("i$it"), STORED_TRANSACTIONALLY) }
        assertEquals(MailboxCursorRejection.COVERAGE_LIMIT_REACHED, reason(command.copy(position = 6, coveredItems = tooMany)))
    }

    @Test
    fun serverMailboxKeepsTheEarliestExactDestinationFacts() {
        val alice = NodeId("node-a")
        val bob = NodeId("node-b")
        val item = ServerMailItem(
            MailItemId("m1"), RecordId("rec-1"), testHash("rec-1"), RecordType.DIRECT_MESSAGE, alice,
            MailboxFinalDestination.Node(bob), EpochMillis(T0), EpochMillis(T0 + HOUR), 10,
        )
        // Builds a stored fact for an item; node and of let a call break the destination, hash or
        // item binding.
        fun stored(id: String, at: Long, node: NodeId = bob, of: ServerMailItem = item) = ServerMailboxEvent.DestinationStored(
            MailboxDestinationStoredFact(MailboxFactId(id), of.itemId, of.recordId, of.recordHash, node, EpochMillis(at)),
        )
        fun reduce(state: ServerMailboxItemState, event: ServerMailboxEvent) = ServerMailboxReducer.reduce(state, event)
        fun applied(state: ServerMailboxItemState, event: ServerMailboxEvent) =
            assertIs<ServerMailboxReduction.Accepted>(reduce(state, event)).also { assertEquals(ServerMailboxDisposition.APPLIED, it.disposition) }.state
        fun reason(state: ServerMailboxItemState, event: ServerMailboxEvent) = assertIs<ServerMailboxReduction.Rejected>(reduce(state, event)).reason

        val initial = ServerMailboxItemState.initial(item)
        // An item for a node is held until an exact destination fact arrives; an item for the
        // server is no downlink item.
        assertEquals(ServerMailRetention.RETAIN_UNTIL_EXACT_DESTINATION_FACT, initial.retention)
        val late = stored("f2", T0 + 20)
        // The earliest time wins whatever the arrival order.
        val state = listOf(late, stored("f1", T0 + 10), stored("f0", T0 + 15)).fold(initial, ::applied)
        // Facts at T0+20, T0+10 and T0+15 keep T0+10 as the stored time and record all three ids.
        assertEquals(EpochMillis(T0 + 10), state.destinationStoredAt)
        assertEquals(setOf("f0", "f1", "f2").map(::MailboxFactId).toSet(), state.destinationFactIds)
        assertEquals(ServerMailRetention.EXACT_DESTINATION_FACT_RECORDED, state.retention)
        val read = ServerMailboxEvent.Read(MailboxReadFact(MailboxFactId("r1"), item.itemId, item.recordId, item.recordHash, bob, EpochMillis(T0 + 30)))
        assertEquals(EpochMillis(T0 + 30), applied(state, read).readAt)
        // Replaying a recorded fact leaves the state unchanged and is reported as an idempotent
        // replay.
        assertEquals(ServerMailboxReduction.Accepted(state, ServerMailboxDisposition.IDEMPOTENT_REPLAY), reduce(state, late))

        // Fact id f1 at a new time is a conflict; a fact from alice, from before T0, or with
        // another hash or item id is refused with the matching reason.
        assertEquals(ServerMailboxRejection.FACT_ID_CONFLICT, reason(state, stored("f1", T0 + 11)))
        assertEquals(ServerMailboxRejection.WRONG_FINAL_DESTINATION, reason(state, stored("f3", T0 + 5, node = alice)))
        assertEquals(ServerMailboxRejection.EVENT_PRECEDES_ITEM, reason(state, stored("f3", T0 - 1)))
        assertEquals(ServerMailboxRejection.RECORD_HASH_MISMATCH, reason(state, stored("f3", T0 + 5, of = item.copy(recordHash = testHash("x")))))
        assertEquals(ServerMailboxRejection.ITEM_ID_MISMATCH, reason(state, stored("f3", T0 + 5, of = item.copy(itemId = MailItemId("m2")))))
        val toServer = ServerMailboxItemState.initial(item.copy(finalDestination = MailboxFinalDestination.Server))
        assertEquals(ServerMailRetention.NOT_A_DOWNLINK_ITEM, toServer.retention)
        // Even bob's fact is refused for a server-bound item.
        assertEquals(ServerMailboxRejection.WRONG_FINAL_DESTINATION, reason(toServer, stored("f3", T0 + 5)))
        // After MAX_FACTS_PER_ITEM distinct facts a new id is refused, yet a replay of a recorded
        // fact is still accepted.
        val full = (1..ServerMailboxReducer.MAX_FACTS_PER_ITEM).fold(initial) { s, i -> applied(s, stored("g$i", T0 + i)) }
        assertEquals(ServerMailboxRejection.FACT_LIMIT_REACHED, reason(full, stored("f9", T0 + 1)))
        assertEquals(ServerMailboxDisposition.IDEMPOTENT_REPLAY, assertIs<ServerMailboxReduction.Accepted>(reduce(full, stored("g1", T0 + 1))).disposition)
    }
}
