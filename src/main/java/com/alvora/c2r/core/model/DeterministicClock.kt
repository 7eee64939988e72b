/*
 * Provides a manually driven Clock whose time changes only through advanceBy or advanceTo, with
 * every access synchronized.
 */
package com.alvora.c2r.core.model

/** Deterministic clock that only moves when advanced explicitly. */
class DeterministicClock(initial: EpochMillis) : Clock {
    private var current: EpochMillis = initial

    @Synchronized
    override fun now(): EpochMillis = current

    @Synchronized
    fun advanceBy(duration: DurationMillis): EpochMillis {
        // Checks the headroom before adding, so the Long sum cannot wrap past Long.MAX_VALUE.
        if (duration.value > Long.MAX_VALUE - current.value) {
            throw ArithmeticException("deterministic clock overflow")
        }
        current = EpochMillis(current.value + duration.value)
        return current
    }

    @Synchronized
    fun advanceTo(instant: EpochMillis): EpochMillis {
        // An equal instant is allowed and leaves the time unchanged.
        require(instant >= current) { "deterministic clock cannot move backwards" }
        current = instant
        return current
    }
}
