/*
 * Orders route candidates best first. A lower resulting rank wins, then a more recent verified
 * sync, higher link reliability, a higher battery bucket and fewer failures. Every remaining
 * public field then breaks ties, so compare returns zero only when all of them match.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

object RouteCandidateOrder : Comparator<RouteCandidate> {
    override fun compare(left: RouteCandidate, right: RouteCandidate): Int {
        // Identical instances return zero at once without reading any field.
        if (left === right) return 0
        ifNonZero(left.resultingRank.compareAscending(right.resultingRank)) { return it }
        // This comparison is descending. With equal ranks, a sync at 5000 ms sorts ahead of one at
        // 4000 ms, because 4000.compareTo(5000) is negative.
        ifNonZero(left.lastVerifiedSyncAt.value.compareDescending(right.lastVerifiedSyncAt.value)) { return it }
        ifNonZero(left.linkReliabilityPermille.compareDescending(right.linkReliabilityPermille)) { return it }
        ifNonZero(left.parentBatteryBucket.compareDescending(right.parentBatteryBucket)) { return it }
        ifNonZero(left.failureCount.compareAscending(right.failureCount)) { return it }
        // From here on, string comparisons go by UTF-16 char values and give a deterministic
        // tie-break rather than a preference.
        ifNonZero(left.nextHopNodeId.value.compareTo(right.nextHopNodeId.value)) { return it }
        ifNonZero(left.gatewayNodeId.value.compareTo(right.gatewayNodeId.value)) { return it }
        ifNonZero(left.candidateId.value.compareTo(right.candidateId.value)) { return it }
        ifNonZero(left.canonicalCandidateHash.value.compareTo(right.canonicalCandidateHash.value)) { return it }
        ifNonZero(left.advertiserIncarnationId.value.compareTo(right.advertiserIncarnationId.value)) { return it }
        ifNonZero(left.gatewayEpoch.value.compareAscending(right.gatewayEpoch.value)) { return it }
        ifNonZero(left.gatewayLeaseHash.value.compareTo(right.gatewayLeaseHash.value)) { return it }
        ifNonZero(left.advertiserSequence.compareAscending(right.advertiserSequence)) { return it }
        ifNonZero(left.pathNodeIds.compareTo(right.pathNodeIds)) { return it }
        ifNonZero(left.firstEvidenceAt.value.compareAscending(right.firstEvidenceAt.value)) { return it }
        ifNonZero(left.lastEvidenceAt.value.compareAscending(right.lastEvidenceAt.value)) { return it }
        ifNonZero(left.expiresAt.value.compareAscending(right.expiresAt.value)) { return it }
        ifNonZero(left.firstEvidenceSequence.compareAscending(right.firstEvidenceSequence)) { return it }
        return left.consistentAdvertisementCount.compareAscending(right.consistentAdvertisementCount)
    }

    /**
     * The block returns Nothing and the function is inline, so return it inside the lambda exits
     * compare itself with the first non-zero result.
     */
    private inline fun ifNonZero(value: Int, block: (Int) -> Nothing) {
        if (value != 0) block(value)
    }

    private fun Int.compareAscending(other: Int): Int = compareTo(other)
    private fun Long.compareAscending(other: Long): Int = compareTo(other)
    private fun Int.compareDescending(other: Int): Int = other.compareTo(this)
    private fun Long.compareDescending(other: Long): Int = other.compareTo(this)

    /**
     * Compares lexicographically by node id strings. When one path is a prefix of the other, the
     * shorter one sorts first; for example, [A,B] comes before [A,B,C].
     */
    private fun List<NodeId>.compareTo(other: List<NodeId>): Int {
        val prefix = minOf(size, other.size)
        for (index in 0 until prefix) {
            val comparison = this[index].value.compareTo(other[index].value)
            if (comparison != 0) return comparison
        }
        return size.compareAscending(other.size)
    }
}
