/*
 * Result of accepting a mission revision: new or a repeat.
 */
package com.alvora.c2r.core.mesh

enum class MissionRevisionAcceptance {
    NEW_REVISION,
    IDEMPOTENT_REPLAY,
}
