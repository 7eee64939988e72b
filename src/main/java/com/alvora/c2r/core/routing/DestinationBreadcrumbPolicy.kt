/*
 * Builds and checks breadcrumbs one hop at a time. extendFromPresenceHop makes this node's record
 * from a pulse relayed by a neighbour, and extendFromChild makes it from a neighbour's breadcrumb.
 * Each extension adds one to the distance, names that neighbour as the next child, and keeps the
 * earlier of the upstream expiry and the direct-link expiry. prefer keeps the better of two
 * records for the same owner and destination. validateDownstreamTransfer confirms that forwarding
 * to the next child still matches that child's own record. Rejections come back as result values,
 * and checks run in a fixed order so the first failing reason is the one reported.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

object DestinationBreadcrumbPolicy {
    fun extendFromPresenceHop(
        localNodeId: NodeId,
        previousHopNodeId: NodeId,
        pulse: PresencePulse,
        childDistanceToDestination: Int,
        directChildExpiresAt: EpochMillis,
        now: EpochMillis,
    ): BreadcrumbExtension {
        // Freshness is checked first, so a stale pulse is reported as CHILD_STALE even if it would
        // also form a cycle.
        if (!pulse.isFresh(now)) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.CHILD_STALE)
        }
        if (now >= directChildExpiresAt) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.DIRECT_CHILD_STALE)
        }
        // Accepting here would make the next child equal the owner, which the
        // DestinationBreadcrumb constructor rejects.
        if (localNodeId == previousHopNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.SELF_CHILD)
        }
        // The destination's own pulse relayed back to it would form a cycle.
        if (localNodeId == pulse.destinationNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE)
        }
        // The child distance must be in 0..62, so the result 1..63 fits MAX_DISTANCE. For example,
        // 62 becomes 63 and is accepted, while 63 is rejected.
        if (childDistanceToDestination !in 0 until DestinationBreadcrumb.MAX_DISTANCE) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.DISTANCE_LIMIT)
        }
        // Only the destination itself can relay a distance-zero pulse, so a zero from any other
        // neighbour is inconsistent.
        if (childDistanceToDestination == 0 && previousHopNodeId != pulse.destinationNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE)
        }
        // Conversely, when the destination is the neighbour, it must report distance zero.
        if (childDistanceToDestination > 0 && previousHopNodeId == pulse.destinationNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE)
        }

        // Example: the pulse expires at 5000, the direct link at 4000, and the child distance is
        // 2. The result expires at 4000 with distance 3.
        return BreadcrumbExtension.Accepted(
            DestinationBreadcrumb(
                ownerNodeId = localNodeId,
                destinationNodeId = pulse.destinationNodeId,
                nextChildNodeId = previousHopNodeId,
                distanceToDestination = childDistanceToDestination + 1,
                pulseSequence = pulse.pulseSequence,
                exitNodeId = pulse.exitNodeId,
                exitEpoch = pulse.exitEpoch,
                expiresAt = EpochMillis(minOf(pulse.expiresAt.value, directChildExpiresAt.value)),
            ),
        )
    }

    fun extendFromChild(
        localNodeId: NodeId,
        child: DestinationBreadcrumb,
        directChildExpiresAt: EpochMillis,
        now: EpochMillis,
    ): BreadcrumbExtension {
        if (!child.isFresh(now)) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.CHILD_STALE)
        }
        if (now >= directChildExpiresAt) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.DIRECT_CHILD_STALE)
        }
        // Accepting here would make the next child equal the owner, which the
        // DestinationBreadcrumb constructor rejects.
        if (localNodeId == child.ownerNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.SELF_CHILD)
        }
        // A breadcrumb leading back to this node as destination would form a cycle.
        if (localNodeId == child.destinationNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE)
        }
        // The child already forwards through this node, so pointing back at it would make a
        // two-node loop.
        if (child.nextChildNodeId == localNodeId) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE)
        }
        // A child already at 63 cannot be extended, because 64 would fail the constructor's range
        // check.
        if (child.distanceToDestination >= DestinationBreadcrumb.MAX_DISTANCE) {
            return BreadcrumbExtension.Rejected(BreadcrumbExtensionRejection.DISTANCE_LIMIT)
        }

        return BreadcrumbExtension.Accepted(
            DestinationBreadcrumb(
                ownerNodeId = localNodeId,
                destinationNodeId = child.destinationNodeId,
                nextChildNodeId = child.ownerNodeId,
                distanceToDestination = child.distanceToDestination + 1,
                pulseSequence = child.pulseSequence,
                exitNodeId = child.exitNodeId,
                exitEpoch = child.exitEpoch,
                expiresAt = EpochMillis(minOf(child.expiresAt.value, directChildExpiresAt.value)),
            ),
        )
    }

    /**
     * Returns null only when no fresh record is available. A fresh candidate replaces a missing or
     * stale current record without further checks.
     */
    fun prefer(
        current: DestinationBreadcrumb?,
        candidate: DestinationBreadcrumb,
        now: EpochMillis,
    ): DestinationBreadcrumb? {
        if (!candidate.isFresh(now)) {
            return current?.takeIf { it.isFresh(now) }
        }
        if (current == null || !current.isFresh(now)) {
            return candidate
        }

        // These requirements are reached only when both records are fresh, and a mismatch throws
        // IllegalArgumentException.
        require(current.ownerNodeId == candidate.ownerNodeId) {
            "breadcrumb alternatives must have the same owner"
        }
        require(current.destinationNodeId == candidate.destinationNodeId) {
            "breadcrumb alternatives must target the same destination"
        }

        // Newer pulse wins, then shorter distance, then later expiry, then the lower next-child id.
        return when {
            candidate.pulseSequence > current.pulseSequence -> candidate
            candidate.pulseSequence < current.pulseSequence -> current
            // Example: with equal pulse sequences, distance 2 beats distance 3 even if the
            // distance-3 record expires later.
            candidate.distanceToDestination < current.distanceToDestination -> candidate
            candidate.distanceToDestination > current.distanceToDestination -> current
            candidate.expiresAt > current.expiresAt -> candidate
            candidate.expiresAt < current.expiresAt -> current
            (candidate.nextChildNodeId?.value ?: "") < (current.nextChildNodeId?.value ?: "") -> candidate
            else -> current
        }
    }

    /**
     * Lets traffic move to the next child only when both records are fresh and the child's record
     * is owned by that neighbour. That neighbour must be the live connected peer and not the hop
     * the traffic came from, and its record must be strictly closer to the destination.
     */
    fun validateDownstreamTransfer(
        local: DestinationBreadcrumb,
        child: DestinationBreadcrumb?,
        actualConnectedPeerNodeId: NodeId,
        previousHopNodeId: NodeId?,
        directChildExpiresAt: EpochMillis,
        now: EpochMillis,
    ): DownstreamTransferValidation {
        if (!local.isFresh(now)) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.BREADCRUMB_STALE)
        }
        val nextChild = local.nextChildNodeId
            ?: return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.AT_DESTINATION)
        if (child == null || !child.isFresh(now)) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.CHILD_BREADCRUMB_MISSING)
        }
        // The child record must be owned by the node this record points to, and its direct link
        // must not have expired.
        if (now >= directChildExpiresAt || child.ownerNodeId != nextChild) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.CHILD_NOT_DIRECT)
        }
        if (actualConnectedPeerNodeId != nextChild) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH)
        }
        // A null previous hop never equals the non-null nextChild, so this check only applies when
        // there was a previous hop.
        if (previousHopNodeId == nextChild) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.POINTS_BACK_TO_PREVIOUS_HOP)
        }
        // All four fields must match, which ties both records to the same pulse. A child refreshed
        // by a newer pulse also fails here.
        if (
            child.destinationNodeId != local.destinationNodeId ||
            child.pulseSequence != local.pulseSequence ||
            child.exitNodeId != local.exitNodeId ||
            child.exitEpoch != local.exitEpoch
        ) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.PULSE_MISMATCH)
        }
        // Distance must strictly decrease, so each hop makes progress. For example, local 3 with
        // child 3 is rejected, while child 2 is accepted.
        if (child.distanceToDestination >= local.distanceToDestination) {
            return DownstreamTransferValidation.Rejected(DownstreamTransferRejection.NON_DECREASING_DISTANCE)
        }
        return DownstreamTransferValidation.Accepted
    }
}
