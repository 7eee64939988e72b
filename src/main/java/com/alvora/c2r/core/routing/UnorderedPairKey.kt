/*
 * Identifies an unordered pair of distinct nodes; because the factory fixes the endpoint order,
 * keys compare and sort by first endpoint value, then second.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

/**
 * Keeps copy() as private as the constructor, so no copy can break the sorted endpoint order.
 */
@ConsistentCopyVisibility
data class UnorderedPairKey private constructor(
    val firstNodeId: NodeId,
    val secondNodeId: NodeId,
) : Comparable<UnorderedPairKey> {
    override fun compareTo(other: UnorderedPairKey): Int {
        val first = firstNodeId.value.compareTo(other.firstNodeId.value)
        return if (first != 0) first else secondNodeId.value.compareTo(other.secondNodeId.value)
    }

    companion object {
        // Endpoints are stored in sorted order so both argument orders yield the same key.
        fun of(left: NodeId, right: NodeId): UnorderedPairKey {
            require(left != right) { "pair endpoints must be distinct" }
            return if (left.value < right.value) UnorderedPairKey(left, right) else UnorderedPairKey(right, left)
        }
    }
}
