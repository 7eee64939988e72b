/*
 * Lists the reasons a route candidate can be refused, covering proofs, expiry, timing, stability,
 * path shape and loops.
 */
package com.alvora.c2r.core.routing

enum class RouteCandidateRejection {
    SELF_PARENT,
    DIRECT_SESSION_PROOF_MISSING,
    DIRECT_SESSION_PROOF_INVALID,
    GATEWAY_LEASE_PROOF_MISSING,
    GATEWAY_LEASE_PROOF_INVALID,
    ROUTE_EXPIRED,
    SYNC_TIME_INVALID,
    EVIDENCE_TIME_INVALID,
    ROUTE_NOT_STABLE,
    PATH_RANK_MISMATCH,
    PATH_ENDPOINT_MISMATCH,
    ROUTE_LOOP,
}
