/*
 * Five group lifecycle states, ACTIVE to ABORTED; no transitions are enforced here.
 */
package com.alvora.c2r.core.routing

enum class GoGroupLifecycle {
    ACTIVE,
    DRAINING,
    REMOVAL_REQUESTED,
    GROUP_RELEASED,
    ABORTED,
}
