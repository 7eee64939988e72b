/*
 * Forwarding outcome: either the advanced transit state or a rejection reason.
 */
package com.alvora.c2r.core.mesh

sealed interface ForwardingDecision {
    data class Forward(val nextState: TransitState) : ForwardingDecision
    data class Reject(val reason: ForwardingRejection) : ForwardingDecision
}
