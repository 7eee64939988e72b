/*
 * Orders pair proposals so that an ascending sort puts the most preferred first. Layer U comes
 * before anything else, then overdue proposals, then the layer rank, then longer waits. After
 * that, a chain of identifier, revision and expiry fields settles any remaining tie. Each key is
 * consulted only when every earlier key compares equal, so the order of the statements below is
 * the priority order.
 */
package com.alvora.c2r.core.routing

internal object PairProposalOrder : Comparator<PairProposal> {
    override fun compare(left: PairProposal, right: PairProposal): Int {
        // Layer U is checked before overdue, so a U proposal that is not overdue still sorts ahead
        // of an overdue N proposal, because comparePreferred(true, false) returns -1.
        comparePreferred(left.layer == MessageLayer.U, right.layer == MessageLayer.U)
            .takeIf { it != 0 }?.let { return it }
        comparePreferred(left.overdue, right.overdue).takeIf { it != 0 }?.let { return it }
        // This is reached only when both or neither are U, so in practice it separates N, P and D
        // in that order.
        layerRank(left.layer).compareTo(layerRank(right.layer))
            .takeIf { it != 0 }?.let { return it }
        // The operands are swapped, so a larger waitBucket sorts first; for example, bucket 5
        // comes before bucket 2.
        right.waitBucket.compareTo(left.waitBucket).takeIf { it != 0 }?.let { return it }
        // From here on, every key sorts ascending and acts purely as a tie-breaker.
        left.pairKey.compareTo(right.pairKey).takeIf { it != 0 }?.let { return it }
        left.ticketId.value.compareTo(right.ticketId.value).takeIf { it != 0 }?.let { return it }
        left.requesterNodeId.value.compareTo(right.requesterNodeId.value).takeIf { it != 0 }
            ?.let { return it }
        left.targetNodeId.value.compareTo(right.targetNodeId.value).takeIf { it != 0 }
            ?.let { return it }
        left.requesterBootId.value.compareTo(right.requesterBootId.value).takeIf { it != 0 }
            ?.let { return it }
        left.targetBootId.value.compareTo(right.targetBootId.value).takeIf { it != 0 }
            ?.let { return it }
        left.proposalGeneration.compareTo(right.proposalGeneration).takeIf { it != 0 }
            ?.let { return it }
        left.workRevision.compareTo(right.workRevision).takeIf { it != 0 }
            ?.let { return it }
        left.routeRevision.compareTo(right.routeRevision).takeIf { it != 0 }
            ?.let { return it }
        return left.expiresAt.compareTo(right.expiresAt)
    }

    /**
     * Returns -1 when only left is true, so a true flag sorts before a false one.
     */
    private fun comparePreferred(left: Boolean, right: Boolean): Int {
        if (left == right) {
            return 0
        }
        return if (left) {
            -1
        } else {
            1
        }
    }

    /**
     * The when must stay exhaustive, so adding a layer requires giving it a rank here.
     */
    private fun layerRank(layer: MessageLayer): Int = when (layer) {
        MessageLayer.U -> 0
        MessageLayer.N -> 1
        MessageLayer.P -> 2
        MessageLayer.D -> 3
    }
}
