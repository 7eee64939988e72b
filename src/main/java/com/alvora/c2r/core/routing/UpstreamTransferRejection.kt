/*
 * Reasons UpstreamTransferValidator rejects an upstream proposal or connected transfer.
 */
package com.alvora.c2r.core.routing

enum class UpstreamTransferRejection {
    PARENT_LOST,
    ROUTE_REVISION_MISMATCH,
    ROUTE_BINDING_MISMATCH,
    PROPOSAL_NEXT_HOP_MISMATCH,
    ACTUAL_CONNECTED_PEER_MISMATCH,
    PARENT_NOT_DIRECT,
    EXIT_MISMATCH,
    NON_DECREASING_W,
}
