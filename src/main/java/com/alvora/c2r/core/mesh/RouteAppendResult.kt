package com.alvora.c2r.core.mesh

/**
 * Result of attempting to add another hop to a [RouteTrace].
 */
sealed interface RouteAppendResult {
    /** Extended trace after the append succeeded. */
    data class Appended(val trace: RouteTrace) : RouteAppendResult

    /** The appended hop repeats a node already present in the trace. */
    data object LoopDetected : RouteAppendResult

    /** The next hop does not start from the current trace end. */
    data object Disconnected : RouteAppendResult

    /** The trace has already reached [RouteTrace.MAX_HOPS]. */
    data object LimitReached : RouteAppendResult
}
