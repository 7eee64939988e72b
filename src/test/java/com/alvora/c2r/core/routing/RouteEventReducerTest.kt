/*
 * Tests RouteEventReducer, which folds route events into RouteStreamState, tracked per stream key
 * (origin, boot and gateway), and labels each event with a disposition. reduceAll threads the
 * state through a list of events and collects the dispositions. The fixture apply wraps each event
 * in a test proof at clock 10_000. Rejections leave the state as it was. Stream heads can be
 * compacted into replay floors that survive a checkpoint round trip.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteEventReducerTest {
    private val reducer = RouteEventReducer()
    private val stream = RouteStreamKey(NodeId("p"), IncarnationId("boot-p"), NodeId("gw"))

    private fun List<RouteEvent>.reduceAll(start: RouteStreamState = RouteStreamState.empty(), now: Long = 10_000) =
        fold(start to emptyList<RouteEventDisposition>()) { (state, seen), event ->
            reducer.apply(state, event, now).let { it.state to seen + it.disposition }
        }

    @Test
    fun streamOrdersBySequenceAndFlagsEquivocation() {
        // Sequence 1 is accepted; the same event again is a duplicate; hash 'e' at sequence 1 is
        // equivocation; and after that even the original counts as equivocated. Sequence 3 is
        // accepted with sequence 2 skipped, and 2 then arrives stale below the head.
        val (state, dispositions) = listOf(
            routeEvent("p", 1), routeEvent("p", 1), routeEvent("p", 1, digit = 'e'), routeEvent("p", 1),
            routeEvent("p", 3), routeEvent("p", 2),
        ).reduceAll()

        assertEquals(
            listOf(
                RouteEventDisposition.ACCEPTED, RouteEventDisposition.DUPLICATE, RouteEventDisposition.EQUIVOCATED,
                RouteEventDisposition.EQUIVOCATED, RouteEventDisposition.ACCEPTED, RouteEventDisposition.STALE,
            ),
            dispositions,
        )
        assertEquals(OriginSequence(3), state.headSequence(stream))
        assertTrue(state.isActive(stream, at(10_000)))
    }

    @Test
    fun timeProofAndCapacityRejectionsLeaveStateUnchanged() {
        val empty = RouteStreamState.empty()
        // Passing the bare event without the test proof gives INVALID_PROOF.
        assertEquals(RouteEventDisposition.INVALID_PROOF, reducer.reduce(empty, routeEvent("p", 1), at(10_000)).disposition)
        // At clock 10_000, issuedAt 70_001 is too far ahead and 70_000 is allowed: 60_000 ms of
        // skew. The default expiresAt of 50_000 counts as EXPIRED at exactly 50_000.
        assertEquals(RouteEventDisposition.INVALID_TIME, reducer.apply(empty, routeEvent("p", 1, issuedAt = 70_001, expiresAt = 80_000, routeExpiresAt = 80_000)).disposition)
        assertEquals(RouteEventDisposition.ACCEPTED, reducer.apply(empty, routeEvent("p", 1, issuedAt = 70_000, expiresAt = 80_000, routeExpiresAt = 80_000)).disposition)
        assertEquals(RouteEventDisposition.EXPIRED, reducer.apply(empty, routeEvent("p", 1), now = 50_000).disposition)

        // With a cap of one stream, a second origin is refused and the returned state equals the
        // input.
        val single = RouteEventReducer(maximumStreams = 1)
        val one = single.apply(empty, routeEvent("p", 1)).state
        val full = single.apply(one, routeEvent("q", 1))
        assertEquals(RouteEventDisposition.CAPACITY_EXCEEDED, full.disposition)
        assertEquals(one, full.state)
    }

    @Test
    fun compactedStreamKeepsItsReplayFloorThroughCheckpoints() {
        // The head's route expires at 40_000, so compaction then drops the head but keeps a replay
        // floor for the stream.
        val live = listOf(routeEvent("p", 2)).reduceAll().first
        val compacted = reducer.compactInactive(live, at(40_000))
        assertEquals(0 to 1, compacted.retainedHeadCount to compacted.compactedReplayFloorCount)

        // After export and restore, the revision matches, and the floor still rejects sequence 1
        // as stale and recognises sequence 2's hash as a duplicate. A conflicting hash marks the
        // floor equivocated, and later copies stay equivocated.
        val restored = RouteStreamState.restoreReplayFloorCheckpoint(compacted.exportReplayFloorCheckpoint())
        assertEquals(compacted.revision, restored.revision)
        val (state, dispositions) = listOf(
            routeEvent("p", 1), routeEvent("p", 2), routeEvent("p", 2, digit = 'e'), routeEvent("p", 2),
        ).reduceAll(restored, now = 41_000)
        assertEquals(
            listOf(RouteEventDisposition.STALE, RouteEventDisposition.DUPLICATE, RouteEventDisposition.EQUIVOCATED, RouteEventDisposition.EQUIVOCATED),
            dispositions,
        )
        assertTrue(requireNotNull(state.replayFloor(stream)).equivocated)
        // A higher sequence than the floor brings the stream back with a live head.
        val revived = reducer.apply(state, routeEvent("p", 3, routeExpiresAt = 45_000), now = 41_000).state
        assertEquals(OriginSequence(3), revived.head(stream)?.sequence)

        val entry = RouteReplayFloorEntry(stream, RouteReplayFloor(OriginSequence(1), hash('c'), false))
        // A checkpoint must not list the same stream twice.
        assertThrows(IllegalArgumentException::class.java) { RouteReplayFloorCheckpoint.create(0, listOf(entry, entry)) }
    }
}
