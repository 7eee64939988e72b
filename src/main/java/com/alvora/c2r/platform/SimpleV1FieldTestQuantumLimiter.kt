/*
 * Runs a single admission window that the first admitted probe opens. Once the admitted count or
 * the elapsed time reaches its limit, every later call is refused. Nothing resets the state, so
 * each new window needs a new instance.
 */
package com.alvora.c2r.platform

// Admits at most 5 probes, all within one second of the first admission.
class SimpleV1FieldTestQuantumLimiter {
    private var startedAtElapsedRealtimeMillis: Long? = null
    private var admittedCount: Int = 0

    fun tryAdmit(nowElapsedRealtimeMillis: Long): Boolean {
        require(nowElapsedRealtimeMillis >= 0) { "elapsed realtime must not be negative" }
        val startedAt = startedAtElapsedRealtimeMillis
        // A call at exactly start plus MAX_QUANTUM_MILLIS is already refused, because the check
        // uses >=.
        if (admittedCount >= SimpleV1FieldTestLimits.MAX_PROBES_PER_QUANTUM ||
            startedAt != null &&
            nowElapsedRealtimeMillis - startedAt >= SimpleV1FieldTestLimits.MAX_QUANTUM_MILLIS
        ) {
            return false
        }
        // Only a successful admission opens the window, and only the first one.
        if (startedAt == null) {
            startedAtElapsedRealtimeMillis = nowElapsedRealtimeMillis
        }
        admittedCount += 1
        return true
    }

    fun remainingMillis(nowElapsedRealtimeMillis: Long): Long {
        require(nowElapsedRealtimeMillis >= 0) { "elapsed realtime must not be negative" }
        val startedAt = startedAtElapsedRealtimeMillis
        if (startedAt != null) {
            // Past the window's end this gives 0. Before any admission it gives the full window
            // length.
            return (SimpleV1FieldTestLimits.MAX_QUANTUM_MILLIS - (nowElapsedRealtimeMillis - startedAt))
                .coerceAtLeast(0L)
        }
        return SimpleV1FieldTestLimits.MAX_QUANTUM_MILLIS
    }

    val count: Int
        get() = admittedCount
}
