/*
 * A requester's offer to pair with a target, bound to both nodes' boot ids and an expiry and
 * validated when it is constructed. isFresh repeats the expiry and boot-id checks that
 * PairDialPolicy applies, without the advertisement checks.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

data class PairProposal(
    val requesterNodeId: NodeId,
    val targetNodeId: NodeId,
    val requesterBootId: IncarnationId,
    val targetBootId: IncarnationId,
    val ticketId: PairTicketId,
    val proposalGeneration: Long,
    val layer: MessageLayer,
    val overdue: Boolean,
    val waitBucket: Int,
    val workRevision: Long,
    val routeRevision: Long,
    val expiresAt: EpochMillis,
) {
    val pairKey: UnorderedPairKey = UnorderedPairKey.of(requesterNodeId, targetNodeId)

    init {
        // Each failed require throws IllegalArgumentException, so an invalid proposal can never be
        // constructed.
        require(proposalGeneration > 0L) { "proposal advertisement generation must be positive" }
        // The range is inclusive: 0 through 15 pass, while -1 or 16 throws.
        require(waitBucket in 0..MAX_WAIT_BUCKET) { "proposal wait bucket must be in 0..$MAX_WAIT_BUCKET" }
        require(workRevision >= 0L) { "proposal work revision must not be negative" }
        require(routeRevision >= 0L) { "proposal route revision must not be negative" }
        require(expiresAt.value > 0L) { "proposal expiry must be positive" }
    }

    /**
     * True only strictly before expiresAt and while both nodes' current boot ids match; a node
     * absent from the map makes the proposal stale.
     */
    fun isFresh(
        now: EpochMillis,
        currentBootIds: Map<NodeId, IncarnationId>,
    ): Boolean {
        return now < expiresAt &&
            currentBootIds[requesterNodeId] == requesterBootId &&
            currentBootIds[targetNodeId] == targetBootId
    }

    companion object {
        const val MAX_WAIT_BUCKET: Int = 15
    }
}
