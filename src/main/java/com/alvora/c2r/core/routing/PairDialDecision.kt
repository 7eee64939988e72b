/*
 * Result of a pair-dial check: either the requester, target and ticket to dial, or a single
 * rejection reason.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

sealed interface PairDialDecision {
    data class Allowed(
        val requesterNodeId: NodeId,
        val targetNodeId: NodeId,
        val ticketId: PairTicketId,
    ) : PairDialDecision

    data class Rejected(
        val reason: PairDialRejection,
    ) : PairDialDecision
}
