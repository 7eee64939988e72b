/*
 * Why a quantum refuses: clock went back, window elapsed, or probes exhausted.
 */
package com.alvora.c2r.core.routing

enum class FieldTestQuantumRejection {
    CLOCK_MOVED_BACKWARDS,
    TIME_LIMIT,
    PROBE_LIMIT,
}
