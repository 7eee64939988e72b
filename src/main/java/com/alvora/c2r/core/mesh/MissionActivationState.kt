/*
 * Mission states: pending until activated, active, or superseded by a newer revision.
 */
package com.alvora.c2r.core.mesh

enum class MissionActivationState {
    PENDING_UNVERIFIED,
    ACTIVE_UNVERIFIED,
    SUPERSEDED_UNVERIFIED,
}
