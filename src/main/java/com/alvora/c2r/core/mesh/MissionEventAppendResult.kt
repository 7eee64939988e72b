/*
 * Reports whether appending a mission event added a new event or replayed one that was already
 * recorded.
 */
package com.alvora.c2r.core.mesh

enum class MissionEventAppendResult {
    NEW_EVENT,
    IDEMPOTENT_REPLAY,
}
