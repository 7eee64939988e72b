/*
 * Refusal reasons for a session budget: peer or clock faults, or session or piggyback time, record
 * or byte limits.
 */
package com.alvora.c2r.core.routing

enum class SessionBudgetRejection {
    PEER_MISMATCH,
    CLOCK_MOVED_BACKWARDS,
    SESSION_TIME_LIMIT,
    SESSION_RECORD_LIMIT,
    SESSION_BYTE_LIMIT,
    PIGGYBACK_TIME_LIMIT,
    PIGGYBACK_RECORD_LIMIT,
    PIGGYBACK_BYTE_LIMIT,
}
