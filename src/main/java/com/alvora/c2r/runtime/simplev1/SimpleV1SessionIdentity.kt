/*
 * Validates at construction the identity of one session between two distinct nodes. Node IDs, boot
 * IDs and the ticket must pass the shared validators, and the route revision must be non-negative.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1SessionIdentity(
    val requesterNodeId: String,
    val targetNodeId: String,
    val requesterBootId: String,
    val targetBootId: String,
    val ticket: String,
    val routeRevision: Long
) {
    init {
        SimpleV1Validation.requireNodeId(requesterNodeId, "requester node ID")
        SimpleV1Validation.requireNodeId(targetNodeId, "target node ID")
        require(requesterNodeId != targetNodeId) { "requester and target node IDs must differ" }
        SimpleV1Validation.requireId(requesterBootId, "requester boot ID", 8)
        SimpleV1Validation.requireId(targetBootId, "target boot ID", 8)
        SimpleV1Validation.requireId(ticket, "ticket", 8)
        require(routeRevision >= 0L) { "route revision must be non-negative" }
    }
}
