/*
 * Holds validated batching limits, and construction throws IllegalArgumentException unless these
 * hold: grace and dwell are positive, target ≤ hard count ≤ 10,000, hard bytes lie in 1..2^24, and
 * grace ≤ dwell.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis

data class GoManagerPolicy(
    val quietGrace: DurationMillis,
    val targetBatchCount: Int,
    val hardBatchCount: Int,
    val hardBatchBytes: Long,
    val maximumDwell: DurationMillis,
) {
    init {
        require(quietGrace.value > 0L) { "GO quiet grace must be positive" }
        require(targetBatchCount > 0) { "GO target batch count must be positive" }
        // This chained check also forces hardBatchCount to be positive, because target was already
        // required to be positive.
        require(targetBatchCount <= hardBatchCount && hardBatchCount <= MAX_HARD_BATCH_COUNT) {
            "GO hard batch count is out of bounds"
        }
        require(hardBatchBytes in 1..MAX_HARD_BATCH_BYTES) { "GO hard batch bytes are out of bounds" }
        require(maximumDwell.value > 0L) { "GO maximum dwell must be positive" }
        require(quietGrace.value <= maximumDwell.value) { "GO quiet grace must not exceed maximum dwell" }
    }

    companion object {
        const val MAX_HARD_BATCH_COUNT = 10_000
        /**
         * 2^24 = 16,777,216 bytes.
         */
        const val MAX_HARD_BATCH_BYTES = 1L shl 24

        /**
         * These preset values pass init: 2,500 ≤ 10,000 ms, 20 ≤ 50 ≤ 10,000, and 256 × 1,024 =
         * 262,144 bytes is under the cap.
         */
        fun initialFieldTestPolicy(): GoManagerPolicy = GoManagerPolicy(
            quietGrace = DurationMillis(2_500L),
            targetBatchCount = 20,
            hardBatchCount = 50,
            hardBatchBytes = 256L * 1_024,
            maximumDwell = DurationMillis(10_000L),
        )
    }
}
