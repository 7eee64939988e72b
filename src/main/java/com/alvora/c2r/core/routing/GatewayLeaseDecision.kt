/*
 * Carries the evaluator's outcome: acceptance with its new replay floor, or one rejection reason.
 */
package com.alvora.c2r.core.routing

sealed interface GatewayLeaseDecision {
    data class Accepted(
        val replayFloor: GatewayLeaseReplayFloor.Established,
    ) : GatewayLeaseDecision

    data class Rejected(
        val reason: GatewayLeaseRejection,
    ) : GatewayLeaseDecision
}
