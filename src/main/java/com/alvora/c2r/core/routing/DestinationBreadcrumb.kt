/*
 * Holds one node's route record toward a destination: how many hops away it is, which neighbour to
 * forward to, and the pulse sequence, exit and expiry taken from the presence pulse it came from.
 * The init block enforces a fixed shape. A distance-zero record is owned by the destination itself
 * and has no next child. Any other record is owned by a different node and names a next child that
 * is not its owner. atDestination builds the distance-zero root record from a pulse.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class DestinationBreadcrumb(
    val ownerNodeId: NodeId,
    val destinationNodeId: NodeId,
    val nextChildNodeId: NodeId?,
    val distanceToDestination: Int,
    val pulseSequence: Long,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val expiresAt: EpochMillis,
) {
    init {
        // The range is inclusive, so 63 is a valid distance. The policy extends only children
        // below 63, so an extended record never exceeds this bound.
        require(distanceToDestination in 0..MAX_DISTANCE) {
            "breadcrumb distance must be in 0..$MAX_DISTANCE"
        }
        require(pulseSequence > 0) { "breadcrumb pulse sequence must be positive" }
        require(expiresAt.value > 0) { "breadcrumb expiry must be positive" }

        if (distanceToDestination == 0) {
            require(ownerNodeId == destinationNodeId) {
                "distance-zero breadcrumb must be owned by its destination"
            }
            require(nextChildNodeId == null) {
                "destination breadcrumb must not have a next child"
            }
        } else {
            require(ownerNodeId != destinationNodeId) { "nonzero breadcrumb must be outside the destination" }
            val nextChild = nextChildNodeId
            require(nextChild != null) { "nonzero breadcrumb requires a distinct next child" }
            require(nextChild != ownerNodeId) { "nonzero breadcrumb requires a distinct next child" }
        }
    }

    /**
     * Expiry is exclusive: at now == expiresAt the record already counts as stale, which matches
     * the policy's now >= directChildExpiresAt checks.
     */
    fun isFresh(now: EpochMillis): Boolean = now < expiresAt

    companion object {
        const val MAX_DISTANCE = 63

        fun atDestination(pulse: PresencePulse): DestinationBreadcrumb =
            DestinationBreadcrumb(
                ownerNodeId = pulse.destinationNodeId,
                destinationNodeId = pulse.destinationNodeId,
                nextChildNodeId = null,
                distanceToDestination = 0,
                pulseSequence = pulse.pulseSequence,
                exitNodeId = pulse.exitNodeId,
                exitEpoch = pulse.exitEpoch,
                expiresAt = pulse.expiresAt,
            )
    }
}
