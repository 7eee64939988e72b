/*
 * Describes what a node advertises about pairing: idle, busy, proposing a pair, or granting
 * another node's proposal. The private constructor forces creation through the four factories. The
 * init block ties proposal and grant advertisements to one exact proposal whose node, boot and
 * expiry they must match, while idle and busy advertisements carry no proposal. `isFresh` lets
 * readers discard advertisements that have expired or that come from an earlier boot of the
 * advertiser. `OpenSessionValidator` relies on these invariants when it unwraps a proposal-mode
 * advertisement's proposal.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId

data class PairAdvertisement private constructor(
    val advertiserNodeId: NodeId,
    val bootId: IncarnationId,
    val generation: Long,
    val expiresAt: EpochMillis,
    val mode: PairAdvertisementMode,
    val proposal: PairProposal?,
) {
    init {
        require(generation > 0) { "advertisement generation must be positive" }
        require(expiresAt > EpochMillis(0)) { "advertisement expiry must be positive" }
        when (mode) {
            PairAdvertisementMode.PROPOSAL -> {
                val exact = requireNotNull(proposal) {
                    "proposal advertisement must carry its exact proposal"
                }
                require(advertiserNodeId == exact.requesterNodeId) {
                    "proposal advertiser must be the requester"
                }
                require(bootId == exact.requesterBootId) {
                    "proposal advertiser boot must match requester boot"
                }
                // A proposal advertisement shares the proposal's generation. A grant keeps its own
                // generation and is not checked against the proposal's.
                require(generation == exact.proposalGeneration) {
                    "proposal generation must match its advertisement"
                }
                require(expiresAt == exact.expiresAt) {
                    "proposal expiry must match its advertisement"
                }
            }
            PairAdvertisementMode.GRANT -> {
                val exact = requireNotNull(proposal) {
                    "grant advertisement must reference its exact proposal"
                }
                require(advertiserNodeId == exact.targetNodeId) {
                    "grant advertiser must be the proposal target"
                }
                require(bootId == exact.targetBootId) {
                    "grant advertiser boot must match target boot"
                }
                // A grant may end earlier than its proposal but not later. For a proposal expiring
                // at 10_000, a grant at 8_000 is allowed and one at 12_000 throws.
                require(expiresAt <= exact.expiresAt) {
                    "grant must not outlive its proposal"
                }
            }
            PairAdvertisementMode.IDLE,
            PairAdvertisementMode.BUSY,
            -> {
                require(proposal == null) {
                    "$mode advertisement must not retain a proposal"
                }
            }
        }
    }

    /**
     * Fresh means not yet expired (exclusive, as in the validator) and still from the advertiser's
     * current boot. An advertiser absent from the map yields null and so is never fresh.
     */
    fun isFresh(
        now: EpochMillis,
        currentBootIds: Map<NodeId, IncarnationId>,
    ): Boolean =
        now < expiresAt && currentBootIds[advertiserNodeId] == bootId

    companion object {
        fun idle(
            nodeId: NodeId,
            bootId: IncarnationId,
            generation: Long,
            expiresAt: EpochMillis,
        ): PairAdvertisement = PairAdvertisement(
            advertiserNodeId = nodeId,
            bootId = bootId,
            generation = generation,
            expiresAt = expiresAt,
            mode = PairAdvertisementMode.IDLE,
            proposal = null,
        )

        fun busy(
            nodeId: NodeId,
            bootId: IncarnationId,
            generation: Long,
            expiresAt: EpochMillis,
        ): PairAdvertisement = PairAdvertisement(
            advertiserNodeId = nodeId,
            bootId = bootId,
            generation = generation,
            expiresAt = expiresAt,
            mode = PairAdvertisementMode.BUSY,
            proposal = null,
        )

        /**
         * Every field is copied from the proposal, so the PROPOSAL checks in init hold by
         * construction. The positivity checks still apply.
         */
        fun proposal(proposal: PairProposal): PairAdvertisement = PairAdvertisement(
            advertiserNodeId = proposal.requesterNodeId,
            bootId = proposal.requesterBootId,
            generation = proposal.proposalGeneration,
            expiresAt = proposal.expiresAt,
            mode = PairAdvertisementMode.PROPOSAL,
            proposal = proposal,
        )

        /**
         * Node and boot come from the proposal's target. The default expiry equals the proposal's,
         * which meets the init bound, and `generation` is supplied separately.
         */
        fun grant(
            proposal: PairProposal,
            generation: Long,
            expiresAt: EpochMillis = proposal.expiresAt,
        ): PairAdvertisement = PairAdvertisement(
            advertiserNodeId = proposal.targetNodeId,
            bootId = proposal.targetBootId,
            generation = generation,
            expiresAt = expiresAt,
            mode = PairAdvertisementMode.GRANT,
            proposal = proposal,
        )
    }
}
