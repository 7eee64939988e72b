/*
 * Keeps, for each route stream key, either a live head or a compacted replay floor, and returns a
 * new instance with a raised revision for every change. withHead, withReplayFloor and compacted
 * each move a key from one map to the other, so no key sits in both and streamCount stays a plain
 * sum. Checkpoint export turns every head into a floor. Restore rebuilds a state that holds only
 * floors and carries the checkpoint's revision.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.OriginSequence
import java.util.Collections

/**
 * Immutable per-stream route state.
 *
 * Compaction rewrites an inactive head into a compact replay floor that keeps
 * the head's sequence, signed content hash and equivocation flag.
 */
class RouteStreamState private constructor(
    heads: Map<RouteStreamKey, RouteStreamHead>,
    replayFloors: Map<RouteStreamKey, RouteReplayFloor>,
    val revision: Long,
) {
    /**
     * The map is copied into a LinkedHashMap and wrapped read-only, so later changes to the
     * caller's map cannot reach this state and iteration keeps insertion order.
     */
    private val headsByStream: Map<RouteStreamKey, RouteStreamHead> =
        Collections.unmodifiableMap(LinkedHashMap(heads))

    private val replayFloorsByStream: Map<RouteStreamKey, RouteReplayFloor> =
        Collections.unmodifiableMap(LinkedHashMap(replayFloors))

    val streamCount: Int
        get() = headsByStream.size + replayFloorsByStream.size

    val retainedHeadCount: Int
        get() = headsByStream.size

    val compactedReplayFloorCount: Int
        get() = replayFloorsByStream.size

    fun head(streamKey: RouteStreamKey): RouteStreamHead? = headsByStream[streamKey]

    fun replayFloor(streamKey: RouteStreamKey): RouteReplayFloor? = replayFloorsByStream[streamKey]

    /**
     * A head wins when present; otherwise a compacted floor still answers, and null means neither
     * map knows the key.
     */
    fun headSequence(streamKey: RouteStreamKey): OriginSequence? =
        headsByStream[streamKey]?.sequence
            ?: replayFloorsByStream[streamKey]?.sequence

    /**
     * Returns false for an unknown key and for a key that has only a replay floor.
     */
    fun isActive(
        streamKey: RouteStreamKey,
        now: EpochMillis,
    ): Boolean = headsByStream[streamKey]?.isActive(now) == true

    fun activeHeads(now: EpochMillis): Map<RouteStreamKey, RouteStreamHead> {
        val result = LinkedHashMap<RouteStreamKey, RouteStreamHead>()
        headsByStream.forEach { (streamKey, head) ->
            if (head.isActive(now)) result[streamKey] = head
        }
        return Collections.unmodifiableMap(result)
    }

    /**
     * Heads are emitted first, then existing floors, each in insertion order, and every head,
     * active or expired, is reduced to a floor. The size limit here is the absolute maximum, so a
     * checkpoint built here can exceed the default capacity that restore uses.
     */
    fun exportReplayFloorCheckpoint(): RouteReplayFloorCheckpoint {
        val floors = ArrayList<RouteReplayFloorEntry>(streamCount)
        headsByStream.forEach { (streamKey, head) ->
            floors += RouteReplayFloorEntry(
                streamKey = streamKey,
                floor = RouteReplayFloor(
                    sequence = head.sequence,
                    signedContentHash = head.signedContentHash,
                    equivocated = head.equivocated,
                ),
            )
        }
        replayFloorsByStream.forEach { (streamKey, floor) ->
            floors += RouteReplayFloorEntry(streamKey, floor)
        }
        return RouteReplayFloorCheckpoint.create(
            stateRevision = revision,
            floors = floors,
            maximumStreams = RouteEventReducer.ABSOLUTE_MAXIMUM_STREAMS,
        )
    }

    /**
     * Replacing a compacted stream drops its floor, so the key moves back into the heads map.
     */
    internal fun withHead(
        streamKey: RouteStreamKey,
        head: RouteStreamHead,
    ): RouteStreamState =
        RouteStreamState(
            heads = headsByStream.toMutableMap().apply { put(streamKey, head) },
            replayFloors = replayFloorsByStream.toMutableMap().apply { remove(streamKey) },
            revision = revision.checkedNonNegativeIncrement("route stream revision"),
        )

    internal fun withReplayFloor(
        streamKey: RouteStreamKey,
        floor: RouteReplayFloor,
    ): RouteStreamState =
        RouteStreamState(
            heads = headsByStream.toMutableMap().apply { remove(streamKey) },
            replayFloors = replayFloorsByStream.toMutableMap().apply { put(streamKey, floor) },
            revision = revision.checkedNonNegativeIncrement("route stream revision"),
        )

    /**
     * When every head is active, this returns the same instance and the revision does not change.
     * Otherwise the revision rises by exactly one however many heads are compacted; for example,
     * revision 4 with two expired heads gives revision 5.
     */
    internal fun compacted(now: EpochMillis): RouteStreamState {
        val compactable = headsByStream.filterValues { !it.isActive(now) }
        if (compactable.isEmpty()) return this
        val nextHeads = headsByStream.toMutableMap()
        val nextFloors = replayFloorsByStream.toMutableMap()
        compactable.forEach { (streamKey, head) ->
            nextHeads.remove(streamKey)
            nextFloors[streamKey] = RouteReplayFloor(
                sequence = head.sequence,
                signedContentHash = head.signedContentHash,
                equivocated = head.equivocated,
            )
        }
        return RouteStreamState(
            heads = nextHeads,
            replayFloors = nextFloors,
            revision = revision.checkedNonNegativeIncrement("route stream revision"),
        )
    }

    companion object {
        fun empty(): RouteStreamState =
            RouteStreamState(
                heads = emptyMap(),
                replayFloors = emptyMap(),
                revision = 0L,
            )

        /**
         * Rejects duplicate stream keys and checks the checkpoint size before
         * allocating the floor index. The returned state holds replay floors
         * only; no heads are restored.
         */
        fun restoreReplayFloorCheckpoint(
            checkpoint: RouteReplayFloorCheckpoint,
            maximumStreams: Int = RouteEventReducer.DEFAULT_MAXIMUM_STREAMS,
        ): RouteStreamState {
            require(maximumStreams in 1..RouteEventReducer.ABSOLUTE_MAXIMUM_STREAMS) {
                "route stream restore capacity is out of bounds"
            }
            require(checkpoint.floors.size <= maximumStreams) {
                "route replay checkpoint exceeds $maximumStreams streams"
            }
            val restoredFloors = LinkedHashMap<RouteStreamKey, RouteReplayFloor>(checkpoint.floors.size)
            // A duplicate key fails through check, so it raises IllegalStateException, while the
            // size limits above raise IllegalArgumentException.
            checkpoint.floors.forEach { entry ->
                check(!restoredFloors.containsKey(entry.streamKey)) {
                    "route replay checkpoint contains duplicate streams"
                }
                restoredFloors[entry.streamKey] = entry.floor
            }
            // The revision is taken from the checkpoint rather than reset, so later changes keep
            // counting from the exported value.
            return RouteStreamState(
                heads = emptyMap(),
                replayFloors = restoredFloors,
                revision = checkpoint.stateRevision,
            )
        }
    }
}
