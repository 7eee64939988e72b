/*
 * Outcome of handling a mission revision, including recorded-without-lifecycle-change.
 */
package com.alvora.c2r.core.mesh

enum class MissionRevisionDisposition {
    APPLIED,
    IDEMPOTENT_REPLAY,
    RECORDED_NO_LIFECYCLE_CHANGE,
}
