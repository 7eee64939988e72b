package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.NodeId

/** Description of the current gradient. */
sealed interface GradientState {
    val rank: Int
    val gatewayNodeId: NodeId?

    /** B: no gateway and no rank. */
    data object B : GradientState {
        override val gatewayNodeId: NodeId? = null
        // -1 sits below W0's rank 0, marking no position in the gradient.
        override val rank: Int = -1
        override fun toString(): String = "B"
    }

    /** W0: backed by a gateway lease; the rank is always 0. */
    sealed interface W0 : GradientState {
        val leaseId: GatewayLeaseId
        val leaseHash: ContentHash
        val gatewayEpoch: GatewayEpoch
        override val rank: Int get() = 0
        override val gatewayNodeId: NodeId

        /**
         * Built on each call from the epoch and hash; GradientSnapshot checks it against its
         * stored floor.
         */
        fun leaseReplayFloor(): GatewayLeaseReplayFloor.Established = GatewayLeaseReplayFloor.Established(
            highestAcceptedEpoch = gatewayEpoch,
            acceptedLeaseHash = leaseHash,
        )
    }

    /** Wn: rank and gateway are derived from the selected [RouteCandidate]. */
    sealed interface Wn : GradientState {
        val selectedRoute: RouteCandidate
        override val rank: Int get() = selectedRoute.resultingRank
        override val gatewayNodeId: NodeId get() = selectedRoute.gatewayNodeId
    }
}
