/*
 * Reasons a route activation is refused; Rejected carries exactly one of them per decision.
 */
package com.alvora.c2r.core.routing

enum class RouteActivationRejection {
    HEAD_MISSING,
    STREAM_EQUIVOCATED,
    WITHDRAWN,
    PROOF_EXPIRED,
    ROUTE_EXPIRED,
    CANDIDATE_ID_MISMATCH,
    CANDIDATE_HASH_MISMATCH,
    ADVERTISER_SEQUENCE_MISMATCH,
    GATEWAY_EPOCH_MISMATCH,
    GATEWAY_LEASE_HASH_MISMATCH,
    ROUTE_EXPIRY_MISMATCH,
}
