package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * A label that can become the local node's parent; its local W is the parent's W plus one.
 */
data class ExitParentCandidate
internal constructor(
    val parentNodeId: NodeId,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val parentW: Int,
    val localW: Int,
    val worstLinkClass: WorstLinkClass,
    val parentSequence: Long,
    val expiresAt: EpochMillis,
) {
    init {
        // A parent at MAX_W is excluded because its local W would exceed MAX_W. For example,
        // parent W 5 gives local W 6.
        require(parentW in 0..<ExitLabel.MAX_W)
        require(localW == parentW + 1) { "candidate local W must be exactly parent W plus one" }
    }

    // Sequence and expiry are left out, so refreshes of the same route share one identity.
    internal val routeIdentity: ExitParentIdentity
        get() =
            ExitParentIdentity(parentNodeId, exitNodeId, exitEpoch, localW, worstLinkClass)
}
