/*
 * Decides whether a session open can go ahead by checking the exchange against the proposal and
 * grant advertisements behind it. It returns `Rejected` with the first failing reason, or
 * `Accepted`. The checks run in a fixed order: advertisement modes, expiry against `now`, the
 * current boot of both nodes, that the grant holds the same proposal, the binding, the connected
 * peers, and then work acceptance. Each check returns at once, so reordering them changes which
 * rejection a caller sees.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

object OpenSessionValidator {
    fun validate(
        exchange: OpenExchange,
        proposalAdvertisement: PairAdvertisement,
        grantAdvertisement: PairAdvertisement,
        currentBootIds: Map<NodeId, IncarnationId>,
        now: EpochMillis,
    ): OpenValidation {
        if (proposalAdvertisement.mode != PairAdvertisementMode.PROPOSAL) {
            return OpenValidation.Rejected(OpenRejection.PROPOSAL_MODE_MISMATCH)
        }
        if (grantAdvertisement.mode != PairAdvertisementMode.GRANT) {
            return OpenValidation.Rejected(OpenRejection.GRANT_MODE_MISMATCH)
        }
        // This cannot throw: the mode check above confirmed PROPOSAL, and the `PairAdvertisement`
        // init block requires such advertisements to carry a proposal.
        val proposal = requireNotNull(proposalAdvertisement.proposal)
        // Expiry is exclusive. With `expiresAt` 5_000, a `now` of 4_999 passes and 5_000 is
        // rejected.
        if (now >= proposalAdvertisement.expiresAt || now >= proposal.expiresAt) {
            return OpenValidation.Rejected(OpenRejection.PROPOSAL_EXPIRED)
        }
        if (now >= grantAdvertisement.expiresAt) {
            return OpenValidation.Rejected(OpenRejection.GRANT_EXPIRED)
        }
        // A node missing from `currentBootIds` reads as null, which fails the comparison, so a
        // proposal naming an unknown node is rejected.
        val requesterBoot = currentBootIds[proposal.requesterNodeId]
        if (requesterBoot != proposal.requesterBootId) {
            return OpenValidation.Rejected(OpenRejection.REQUESTER_BOOT_MISMATCH)
        }
        val targetBoot = currentBootIds[proposal.targetNodeId]
        if (targetBoot != proposal.targetBootId) {
            return OpenValidation.Rejected(OpenRejection.TARGET_BOOT_MISMATCH)
        }
        if (grantAdvertisement.proposal != proposal) {
            return OpenValidation.Rejected(OpenRejection.GRANT_PROPOSAL_MISMATCH)
        }
        if (exchange.binding != OpenSessionBinding.from(proposalAdvertisement, grantAdvertisement)) {
            return OpenValidation.Rejected(OpenRejection.BINDING_MISMATCH)
        }
        // The connection must be mutual: the requester's connected peer is the target, and the
        // target's connected peer is the requester.
        if (exchange.requesterConnectedPeerNodeId != proposal.targetNodeId) {
            return OpenValidation.Rejected(OpenRejection.REQUESTER_CONNECTED_PEER_MISMATCH)
        }
        if (exchange.targetConnectedPeerNodeId != proposal.requesterNodeId) {
            return OpenValidation.Rejected(OpenRejection.TARGET_CONNECTED_PEER_MISMATCH)
        }
        // Accepted work counts as offered only if the other side's manifest has a non-null entry
        // for it. An empty accepted collection passes.
        if (exchange.acceptedByRequester.any { exchange.targetManifest[it] == null }) {
            return OpenValidation.Rejected(OpenRejection.REQUESTER_ACCEPTED_UNOFFERED_WORK)
        }
        if (exchange.acceptedByTarget.any { exchange.requesterManifest[it] == null }) {
            return OpenValidation.Rejected(OpenRejection.TARGET_ACCEPTED_UNOFFERED_WORK)
        }
        return OpenValidation.Accepted
    }
}
