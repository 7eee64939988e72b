/*
 * Holds one route option and refuses construction unless hop count, confidence and timestamps are
 * in range, so each instance is valid; isFresh checks a given time against its expiry.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Local routing candidate; better routes are those with higher [confidencePartsPerMillion]. */
data class RouteCandidate(
    val destinationNodeId: NodeId,
    val nextHopNodeId: NodeId,
    val hopCount: Int,
    val confidencePartsPerMillion: Int,
    val observedAt: EpochMillis,
    val expiresAt: EpochMillis
) {
    init {
        // Using the destination as next hop is allowed only for a one-hop route.
        require(destinationNodeId != nextHopNodeId || hopCount == 1) {
            "a destination used as next hop must be a direct one-hop route"
        }
        require(hopCount in 1..RouteTrace.MAX_HOPS) { "route hop count must be in 1..${RouteTrace.MAX_HOPS}" }
        require(confidencePartsPerMillion in 0..1_000_000) {
            "route confidence must be in 0..1000000 parts per million"
        }
        require(observedAt.value > 0L && expiresAt > observedAt) {
            "route expiry must be after a positive observation time"
        }
    }

    /**
     * Expiry is exclusive: at now equal to expiresAt the candidate is stale.
     */
    fun isFresh(now: EpochMillis): Boolean = now < expiresAt
}
