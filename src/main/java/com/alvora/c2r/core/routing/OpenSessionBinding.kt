/*
 * Builds a session record from a proposal advertisement and its grant. Node, boot, ticket and
 * revision fields come from the shared proposal, and generation and expiry come from each
 * advertisement. The constructor is private, so values are made only through from, whose checks on
 * the advertisements run before the init checks on the assembled fields.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

/** Session bound from a matching proposal and grant advertisement. */
data class OpenSessionBinding private constructor(
    val requesterNodeId: NodeId,
    val targetNodeId: NodeId,
    val requesterBootId: IncarnationId,
    val targetBootId: IncarnationId,
    val ticketId: PairTicketId,
    val proposalGeneration: Long,
    val grantGeneration: Long,
    val workRevision: Long,
    val routeRevision: Long,
    val proposalExpiresAt: EpochMillis,
    val grantExpiresAt: EpochMillis,
) {
    init {
        require(requesterNodeId != targetNodeId) { "OPEN requester and target must be distinct" }
        require(proposalGeneration > 0) { "OPEN proposal generation must be positive" }
        require(grantGeneration > 0) { "OPEN grant generation must be positive" }
        require(workRevision >= 0) { "OPEN work revision must not be negative" }
        require(routeRevision >= 0) { "OPEN route revision must not be negative" }
        // An equal grant and proposal expiry passes; only a grant that expires later than its
        // proposal is refused.
        require(grantExpiresAt <= proposalExpiresAt) { "OPEN grant must not outlive its proposal" }
    }

    companion object {
        fun from(
            proposalAdvertisement: PairAdvertisement,
            grantAdvertisement: PairAdvertisement,
        ): OpenSessionBinding {
            require(proposalAdvertisement.mode == PairAdvertisementMode.PROPOSAL) {
                "OPEN binding requires a proposal advertisement"
            }
            require(grantAdvertisement.mode == PairAdvertisementMode.GRANT) {
                "OPEN binding requires a grant advertisement"
            }
            // Throws IllegalArgumentException when a proposal-mode advertisement carries no
            // proposal.
            val proposal = requireNotNull(proposalAdvertisement.proposal)
            // The grant must carry a proposal equal to this one, so every field read from proposal
            // below holds for both advertisements.
            require(grantAdvertisement.proposal == proposal) {
                "OPEN binding requires an exact matching grant"
            }
            return OpenSessionBinding(
                requesterNodeId = proposal.requesterNodeId,
                targetNodeId = proposal.targetNodeId,
                requesterBootId = proposal.requesterBootId,
                targetBootId = proposal.targetBootId,
                ticketId = proposal.ticketId,
                proposalGeneration = proposalAdvertisement.generation,
                grantGeneration = grantAdvertisement.generation,
                workRevision = proposal.workRevision,
                routeRevision = proposal.routeRevision,
                proposalExpiresAt = proposalAdvertisement.expiresAt,
                grantExpiresAt = grantAdvertisement.expiresAt,
            )
        }
    }
}
