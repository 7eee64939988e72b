/*
 * Immutable presence pulse whose constructor rejects a non-positive sequence or expiry, and which
 * reports whether it is still fresh at a given time.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class PresencePulse(
    val destinationNodeId: NodeId,
    val pulseSequence: Long,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val expiresAt: EpochMillis,
) {
    init {
        require(pulseSequence > 0L) { "presence pulse sequence must be positive" }
        require(expiresAt.value > 0L) { "presence pulse expiry must be positive" }
    }

    /**
     * The comparison is strict, so the pulse is stale at exactly expiresAt: with expiresAt 1000,
     * now 1000 gives false.
     */
    fun isFresh(now: EpochMillis): Boolean =
        now < expiresAt
}
