/*
 * Decides whether a record may take one more hop. It first requires the transit state to match the
 * envelope's record, origin and canonical hash, then rejects on expiry, hop limit or a revisited
 * node, in that order. Otherwise it returns the state advanced to the next hop.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordEnvelope

object ForwardingPolicy {
    fun evaluate(
        envelope: RecordEnvelope,
        recordHash: ContentHash,
        current: TransitState,
        nextHop: NodeId,
        now: EpochMillis,
    ): ForwardingDecision {
        // A mismatch here throws IllegalArgumentException instead of returning a Reject.
        require(current.recordId == envelope.recordId) {
            "transit state must belong to the envelope record"
        }
        require(current.recordHash == recordHash) {
            "transit state must bind the canonical record hash"
        }
        require(current.originNodeId == envelope.originNodeId) {
            "transit state origin must match the signed envelope origin"
        }

        if (TtlPolicy.isExpired(envelope, now)) {
            return ForwardingDecision.Reject(ForwardingRejection.EXPIRED)
        }
        // With maxHops 3, hopsTaken 3 is rejected, while hopsTaken 2 still forwards.
        if (current.hopsTaken >= envelope.maxHops) {
            return ForwardingDecision.Reject(ForwardingRejection.HOP_LIMIT_REACHED)
        }
        if (nextHop in current.visitedNodes) {
            return ForwardingDecision.Reject(ForwardingRejection.LOOP_DETECTED)
        }
        return ForwardingDecision.Forward(current.advanceTo(nextHop))
    }
}
