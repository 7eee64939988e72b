/*
 * Tracks the path a record has taken between nodes as an immutable, loop-free list of node ids.
 * start opens a path at the record's origin, restore rebuilds one from stored data, and advanceTo
 * returns a new state with one more hop, all through the same constructor checks.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordEnvelope
import com.alvora.c2r.core.model.RecordId

public class TransitState private constructor(
    public val recordId: RecordId,
    public val recordHash: ContentHash,
    visitedPath: List<NodeId>,
) {
    /**
     * Copies the caller's list so later changes to it do not alter this state.
     */
    public val visitedPath: List<NodeId> = visitedPath.toList()

    public val visitedNodes: Set<NodeId> = visitedPath.toSet()

    init {
        require(visitedPath.isNotEmpty()) { "visited path must include the origin node" }
        require(visitedPath.size <= MAX_VISITED_NODES) { "visited-node history exceeds $MAX_VISITED_NODES entries" }
        // A repeated node makes the set smaller than the list: A, B, A gives 2 against 3.
        require(visitedNodes.size == visitedPath.size) { "visited path must not contain a loop" }
    }

    public val originNodeId: NodeId
        get() = visitedPath.first()

    public val currentNodeId: NodeId
        get() = visitedPath.last()

    /**
     * Counts edges, not nodes: a path holding only the origin gives 0, so the 65-node cap allows
     * at most 64 hops.
     */
    public val hopsTaken: Int
        get() = visitedPath.lastIndex

    public companion object {
        public const val MAX_VISITED_NODES: Int = 65

        public fun start(
            envelope: RecordEnvelope,
            recordHash: ContentHash,
            localNodeId: NodeId,
        ): TransitState {
            // Rejects starting anywhere but the origin named in the envelope.
            require(localNodeId == envelope.originNodeId) {
                "only the signed origin may create a fresh transit state"
            }
            return TransitState(envelope.recordId, recordHash, listOf(localNodeId))
        }

        internal fun restore(
            recordId: RecordId,
            recordHash: ContentHash,
            visitedPath: List<NodeId>,
        ): TransitState = TransitState(recordId, recordHash, visitedPath)
    }

    /**
     * Throws if nextHop was already visited or the path is already full.
     */
    internal fun advanceTo(nextHop: NodeId): TransitState = TransitState(
        recordId = recordId,
        recordHash = recordHash,
        visitedPath = visitedPath + nextHop,
    )

    override fun equals(other: Any?): Boolean = other is TransitState &&
            recordId == other.recordId &&
            recordHash == other.recordHash &&
            visitedPath == other.visitedPath

    override fun hashCode(): Int {
        var result = recordId.hashCode()
        result = 31 * result + recordHash.hashCode()
        result = 31 * result + visitedPath.hashCode()
        return result
    }
}
