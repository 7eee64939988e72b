/*
 * Decides whether the local node may dial its pair partner. It works from the requester's proposal
 * advertisement, the target's grant advertisement, a contention resolution and the current boot
 * ids. The checks run in a fixed order, and the first one that fails returns its rejection.
 * Staleness, boot, expiry and grant mismatches are therefore refused before mutual selection is
 * consulted. Only when every check passes is the proposal's ticket returned as Allowed.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

object PairDialPolicy {
    fun evaluate(
        localNodeId: NodeId,
        proposalAdvertisement: PairAdvertisement,
        grantAdvertisement: PairAdvertisement,
        resolution: PairContentionResolution,
        currentBootIds: Map<NodeId, IncarnationId>,
        now: EpochMillis,
    ): PairDialDecision {
        // An advertisement that carries no proposal counts as not current.
        val proposal = proposalAdvertisement.proposal
            ?: return PairDialDecision.Rejected(PairDialRejection.PROPOSAL_NOT_CURRENT)
        if (localNodeId != proposal.requesterNodeId) {
            return PairDialDecision.Rejected(PairDialRejection.NOT_REQUESTER)
        }
        if (proposalAdvertisement.mode != PairAdvertisementMode.PROPOSAL) {
            return PairDialDecision.Rejected(PairDialRejection.PROPOSAL_NOT_CURRENT)
        }
        if (grantAdvertisement.mode != PairAdvertisementMode.GRANT) {
            return PairDialDecision.Rejected(PairDialRejection.GRANT_NOT_CURRENT)
        }
        // Each advertisement must equal the one the resolution currently holds for its node, so an
        // advertisement that has since been replaced is refused.
        if (resolution.currentAdvertisements[proposal.requesterNodeId] != proposalAdvertisement) {
            return PairDialDecision.Rejected(PairDialRejection.PROPOSAL_NOT_CURRENT)
        }
        if (resolution.currentAdvertisements[proposal.targetNodeId] != grantAdvertisement) {
            return PairDialDecision.Rejected(PairDialRejection.GRANT_NOT_CURRENT)
        }
        // A node missing from currentBootIds yields null there, which never equals the proposal's
        // boot id, so it is a mismatch.
        if (currentBootIds[proposal.requesterNodeId] != proposal.requesterBootId ||
            currentBootIds[proposal.targetNodeId] != proposal.targetBootId
        ) {
            return PairDialDecision.Rejected(PairDialRejection.BOOT_MISMATCH)
        }
        // Expiry is exclusive: when now equals any of the three expiresAt values, the dial is
        // already refused.
        if (
            now >= proposal.expiresAt ||
            now >= proposalAdvertisement.expiresAt ||
            now >= grantAdvertisement.expiresAt
        ) {
            return PairDialDecision.Rejected(PairDialRejection.EXPIRED)
        }
        // The grant must carry exactly the proposal the requester advertised, compared as a whole
        // rather than by ticket alone.
        if (grantAdvertisement.proposal != proposal) {
            return PairDialDecision.Rejected(PairDialRejection.GRANT_MISMATCH)
        }
        if (!resolution.isMutuallySelected(proposal)) {
            return PairDialDecision.Rejected(PairDialRejection.NOT_MUTUALLY_SELECTED)
        }
        return PairDialDecision.Allowed(
            requesterNodeId = proposal.requesterNodeId,
            targetNodeId = proposal.targetNodeId,
            ticketId = proposal.ticketId,
        )
    }
}
