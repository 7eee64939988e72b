/*
 * Checks an upstream transfer against the UpstreamRouteBinding it was planned on: validateProposal
 * vets the pair proposal, and validateConnectedTransfer checks the live link, rechecking the
 * current ExitParentState and the parent's direct label. Checks run in a fixed order and only the
 * first failure is reported.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

object UpstreamTransferValidator {
    /**
     * Accepts only if this node is the requester, the bound parent is the target and the proposal
     * carries the bound revision; any miss gives the same reason.
     */
    fun validateProposal(
        binding: UpstreamRouteBinding,
        proposal: PairProposal,
    ): UpstreamTransferValidation =
        if (
            proposal.requesterNodeId == binding.localNodeId &&
            proposal.targetNodeId == binding.parentNodeId &&
            proposal.routeRevision == binding.routeRevision
        ) {
            UpstreamTransferValidation.Accepted
        } else {
            UpstreamTransferValidation.Rejected(UpstreamTransferRejection.PROPOSAL_NEXT_HOP_MISMATCH)
        }

    fun validateConnectedTransfer(
        binding: UpstreamRouteBinding,
        state: ExitParentState,
        currentParent: DirectNeighborExitLabel?,
        actualConnectedPeerNodeId: NodeId,
        now: EpochMillis,
    ): UpstreamTransferValidation {
        val selected = state.selected ?: return UpstreamTransferValidation.Rejected(
            UpstreamTransferRejection.PARENT_LOST,
        )
        // Both the state and its selected entry must still carry the bound revision; a newer route
        // means the binding is stale.
        if (state.revision != binding.routeRevision || selected.routeRevision != binding.routeRevision) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.ROUTE_REVISION_MISMATCH)
        }
        if (
            selected.parentNodeId != binding.parentNodeId ||
            selected.exitNodeId != binding.exitNodeId ||
            selected.exitEpoch != binding.exitEpoch ||
            selected.w != binding.localW
        ) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.ROUTE_BINDING_MISMATCH)
        }
        if (actualConnectedPeerNodeId != binding.parentNodeId) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH)
        }
        // The parent label must be present, owned by the bound parent and fresh at now, and the
        // selection must not have expired: now equal to expiresAt already fails.
        if (
            currentParent == null ||
            currentParent.label.ownerNodeId != binding.parentNodeId ||
            !currentParent.isFresh(now) ||
            now >= selected.expiresAt
        ) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.PARENT_NOT_DIRECT)
        }
        if (
            currentParent.label.exitNodeId != binding.exitNodeId ||
            currentParent.label.exitEpoch != binding.exitEpoch
        ) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.EXIT_MISMATCH)
        }
        // Strict descent: with localW 5, a parent label w of 4 passes, but 5 or more is rejected.
        if (currentParent.label.w >= binding.localW) {
            return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.NON_DECREASING_W)
        }
        return UpstreamTransferValidation.Accepted
    }
}
