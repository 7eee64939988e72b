/*
 * Fixed limits for a Field Test run; RUN_TIMEOUT_MILLIS works out to 900,000 ms.
 */
package com.alvora.c2r.platform

object SimpleV1FieldTestLimits {
    const val PROBE_COUNT = 100
    const val RUN_TIMEOUT_MILLIS = 15L * 60L * 1_000L
    const val MAX_QUANTUM_MILLIS = 1_000L
    const val MAX_PROBES_PER_QUANTUM = 5
    const val RESERVATION_LEASE_MILLIS = 15_000L
}
