/*
 * Computes a retry delay that doubles per attempt from a base, capped at five minutes, then shifts
 * it by at most 20 percent jitter.
 */
package com.alvora.c2r.platform

import kotlin.random.Random

internal object SimpleV1RetryPolicy {
    private const val MAX_EXPONENT = 8
    private const val JITTER_PERMILLE = 200
    private const val MAX_DELAY_MILLIS = 5L * 60L * 1_000L

    fun nextDelayMillis(
        attemptCount: Int,
        baseDelayMillis: Long,
        jitterPermille: Int = Random.nextInt(
            -JITTER_PERMILLE,
            JITTER_PERMILLE + 1,
        ),
    ): Long {
        require(attemptCount >= 0) { "attempt count cannot be negative" }
        require(baseDelayMillis > 0) { "base retry delay must be positive" }
        require(jitterPermille in -JITTER_PERMILLE..JITTER_PERMILLE) {
            "retry jitter must be within +/-$JITTER_PERMILLE permille"
        }

        // Attempts 0 and 1 keep the base; attempt 4 doubles three times, so a 1000 ms base becomes
        // 8000 ms.
        val exponent = (attemptCount - 1).coerceIn(0, MAX_EXPONENT)
        // Capping before each doubling keeps the Long from overflowing.
        var delay = baseDelayMillis.coerceAtMost(MAX_DELAY_MILLIS)
        repeat(exponent) {
            delay = (delay * 2L).coerceAtMost(MAX_DELAY_MILLIS)
        }
        val jitter = delay * jitterPermille / 1_000L

        return (delay + jitter).coerceIn(1L, MAX_DELAY_MILLIS)
    }
}
