package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * A node's hop count W to one exit, with the parent it was learned from.
 *
 * A W0 label belongs to the exit itself and has no parent; any other label needs a parent that
 * differs from its owner.
 */
data class ExitLabel
internal constructor(
    val ownerNodeId: NodeId,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val w: Int,
    val parentNodeId: NodeId?,
    val worstLinkClass: WorstLinkClass,
    val sequence: Long,
    val expiresAt: EpochMillis,
) {
    init {
        // Capping W at MAX_W keeps a candidate built on this label, whose local W is this W plus
        // one, within range.
        require(w in 0..MAX_W) { "ExitLabel W must be in 0..$MAX_W" }
        require(sequence > 0L) { "ExitLabel sequence must be positive" }
        require(expiresAt.value > 0L) { "ExitLabel expiry must be positive" }
        if (w == 0) {
            require(ownerNodeId == exitNodeId) { "W0 owner must be its exit" }
            require(parentNodeId == null) { "W0 must not have a parent" }
            require(worstLinkClass == WorstLinkClass.GOOD) {
                "W0 must start with the good worst-link class"
            }
        } else {
            val parent = requireNotNull(parentNodeId) { "non-root ExitLabel requires a parent" }
            // A label naming its own owner as parent would be a one-node loop.
            require(parent != ownerNodeId) { "ExitLabel parent must differ from its owner" }
        }
    }

    // Strict comparison: the label is already stale at the exact expiry instant.
    fun isFresh(now: EpochMillis): Boolean = now < expiresAt

    companion object {
        const val MAX_W: Int = 63
    }
}
