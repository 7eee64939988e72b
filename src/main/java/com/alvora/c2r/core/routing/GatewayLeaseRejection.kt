/*
 * Lists each reason the evaluator can reject, one per check it runs.
 */
package com.alvora.c2r.core.routing

enum class GatewayLeaseRejection {
    GATEWAY_INACTIVE,
    LEASE_MISSING,
    SUBJECT_MISMATCH,
    ISSUE_TIME_IN_FUTURE,
    EXPIRED,
    LIFETIME_TOO_LONG,
    STALE_EPOCH,
    EQUIVOCATED_EPOCH,
}
