/*
 * Decides which pair proposals go ahead from a batch of node advertisements. It first reduces the
 * batch to one current advertisement per node. Grants backed by a matching requester proposal are
 * locked in first. The remaining fresh proposals, whose endpoints are neither granted nor blocked,
 * then compete. Each endpoint picks its best proposal by PairProposalOrder, and a proposal wins
 * only when both of its endpoints picked it.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

object PairContentionResolver {
    const val MAX_ADVERTISEMENTS: Int = 1024

    fun resolve(
        advertisements: Collection<PairAdvertisement>,
        currentBootIds: Map<NodeId, IncarnationId>,
        now: EpochMillis,
    ): PairContentionResolution {
        // The per-endpoint scan below is quadratic in the number of unresolved proposals, and this
        // check throws IllegalArgumentException past MAX_ADVERTISEMENTS.
        require(advertisements.size <= MAX_ADVERTISEMENTS) { "advertisement input exceeds $MAX_ADVERTISEMENTS" }
        val current = selectCurrentAdvertisements(advertisements, currentBootIds, now)

        // A grant counts only when it and its proposal are fresh and the requester's own current
        // advertisement is a PROPOSAL carrying an equal proposal.
        val activeGrantedProposals = current.values
            .asSequence()
            .filter { it.mode == PairAdvertisementMode.GRANT }
            .mapNotNull { grantAdvertisement ->
                val proposal = grantAdvertisement.proposal ?: return@mapNotNull null
                val requesterAdvertisement = current[proposal.requesterNodeId]
                when {
                    !proposal.isFresh(now, currentBootIds) -> null
                    !grantAdvertisement.isFresh(now, currentBootIds) -> null
                    // A missing requester advertisement compares as null and is rejected here, so
                    // the next check can use it as non-null.
                    requesterAdvertisement?.mode != PairAdvertisementMode.PROPOSAL -> null
                    requesterAdvertisement.proposal != proposal -> null
                    else -> proposal
                }
            }
            .sortedWith(PairProposalOrder)
            .toList()

        val grantedEndpoints = activeGrantedProposals
            .asSequence()
            .flatMap { sequenceOf(it.requesterNodeId, it.targetNodeId) }
            .toSet()

        // GRANT advertisers whose grant failed the checks above are treated like BUSY nodes, and
        // they block every proposal that touches them.
        val busyOrUnmatchedGrantNodes = current.values
            .asSequence()
            .filter {
                it.mode == PairAdvertisementMode.BUSY ||
                    (it.mode == PairAdvertisementMode.GRANT && it.advertiserNodeId !in grantedEndpoints)
            }
            .map { it.advertiserNodeId }
            .toSet()

        // Example: A proposes to B while B is BUSY, and C proposes to D, which has a current
        // PROPOSAL advertisement. If both are fresh, A→B is dropped because B is blocked, while
        // C→D stays.
        val unresolvedProposals = current.values
            .asSequence()
            .filter { it.mode == PairAdvertisementMode.PROPOSAL }
            .mapNotNull { it.proposal }
            .filter { it.isFresh(now, currentBootIds) }
            .filterNot { it in activeGrantedProposals }
            .filterNot { it.requesterNodeId in grantedEndpoints || it.targetNodeId in grantedEndpoints }
            .filterNot { it.requesterNodeId in busyOrUnmatchedGrantNodes || it.targetNodeId in busyOrUnmatchedGrantNodes }
            .filter { proposal -> current.containsKey(proposal.targetNodeId) }
            .sortedWith(PairProposalOrder)
            .toList()

        // Granted endpoints are seeded first, and unresolved proposals never touch them, so the
        // loop below cannot overwrite these entries.
        val selectedByNode = linkedMapOf<NodeId, PairProposal>()
        for (proposal in activeGrantedProposals) {
            selectedByNode[proposal.requesterNodeId] = proposal
            selectedByNode[proposal.targetNodeId] = proposal
        }

        // Each endpoint picks its best incident unresolved proposal.
        unresolvedProposals
            .asSequence()
            .flatMap { sequenceOf(it.requesterNodeId, it.targetNodeId) }
            .distinct()
            .sortedBy { it.value }
            .forEach { endpoint ->
                val best = unresolvedProposals
                    .asSequence()
                    .filter { it.requesterNodeId == endpoint || it.targetNodeId == endpoint }
                    .minWithOrNull(PairProposalOrder)
                if (best != null) selectedByNode[endpoint] = best
            }

        // Example: if A→B ranks before B→C, B picks A→B. A→B then wins if A also picked it, and
        // B→C loses even if C picked it.
        val mutuallySelectedUnresolved = unresolvedProposals.filter { proposal ->
            selectedByNode[proposal.requesterNodeId] == proposal &&
                selectedByNode[proposal.targetNodeId] == proposal
        }
        val mutuallySelected = (activeGrantedProposals + mutuallySelectedUnresolved)
            .distinct()
            .sortedWith(PairProposalOrder)
        return PairContentionResolution(
            currentAdvertisements = current.toMap(),
            selectedIncidentProposalByNode = selectedByNode.toMap(),
            mutuallySelectedProposals = mutuallySelected,
        )
    }

    // Keeps one advertisement per node at its highest generation; conflicting ones at that generation drop the node.
    private fun selectCurrentAdvertisements(
        advertisements: Collection<PairAdvertisement>,
        currentBootIds: Map<NodeId, IncarnationId>,
        now: EpochMillis,
    ): Map<NodeId, PairAdvertisement> {
        val current = linkedMapOf<NodeId, PairAdvertisement>()
        for ((node, candidates) in advertisements
            .asSequence()
            .filter { it.isFresh(now, currentBootIds) }
            .groupBy { it.advertiserNodeId }
            .toSortedMap(compareBy { it.value })) {
            val highest = candidates.maxOf { it.generation }
            val selected = candidates.filter { it.generation == highest }
            val first = selected.first()
            // Example: two unequal advertisements from node N at generation 5 drop N entirely,
            // even when N has a single advertisement at generation 4.
            if (selected.all { it == first }) current[node] = first
        }
        return current
    }
}
