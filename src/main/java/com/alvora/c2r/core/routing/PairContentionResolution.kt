/*
 * Holds one resolution round's outcome: each node's current advertisement, its chosen incident
 * proposal, and the proposals both endpoints chose.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

data class PairContentionResolution(
    val currentAdvertisements: Map<NodeId, PairAdvertisement>,
    val selectedIncidentProposalByNode: Map<NodeId, PairProposal>,
    val mutuallySelectedProposals: List<PairProposal>,
) {
    fun isMutuallySelected(proposal: PairProposal): Boolean = proposal in mutuallySelectedProposals
}
