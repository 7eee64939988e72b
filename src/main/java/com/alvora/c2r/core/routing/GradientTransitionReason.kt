/*
 * Records why a gradient snapshot holds its state; initial snapshots use NOT_EVALUATED before any
 * evaluation.
 */
package com.alvora.c2r.core.routing

enum class GradientTransitionReason {
    NOT_EVALUATED,
    LOCAL_LEASE_VALID,
    NO_VERIFIED_SERVER_ROUTE,
    LOCAL_LEASE_LOST_NO_BACKUP,
    ALL_ROUTES_LOST,
    LOCAL_LEASE_LOST_REMOTE_ROUTE_SELECTED,
    LOWER_RANK_SELECTED,
    PARENT_FAILOVER,
    VERIFIED_ROUTE_SELECTED,
    ROUTE_SET_CHANGED,
}
