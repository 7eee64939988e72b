/*
 * Holds one gateway lease whose constructor rejects bad identifiers, out-of-range generations or
 * epochs, and lifetimes outside 10 to 120 seconds; isValidAt then checks the remaining time at a
 * given moment.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** One approved gateway lease, bound to a single gateway boot. */
data class SimpleV1GatewayLease internal constructor(
    val requestId: String,
    val nodeId: NodeId,
    val gatewayBootId: String,
    val leaseId: String,
    val generation: Long,
    val serverTime: EpochMillis,
    val expiresAt: EpochMillis,
) {
    init {
        requireSha256("request ID", requestId)
        requireIdentifier("gateway boot ID", gatewayBootId)
        requireSha256("gateway lease ID", leaseId)
        // The exclusive bound is 2^53, so the generation stays exactly representable as a JSON
        // number.
        require(generation in 0L until 9_007_199_254_740_992L) {
            "gateway lease generation is outside the supported range"
        }
        requireValidEpoch("server time", serverTime.value)
        requireValidEpoch("gateway lease expiry", expiresAt.value)
        require(expiresAt > serverTime) { "gateway lease must expire after server time" }
        val lifetime = expiresAt.value - serverTime.value
        // Example: server time 1,000 and expiry 31,000 give 30,000 ms, which passes.
        require(lifetime in 10_000L..120_000L) {
            "gateway lease lifetime is outside the supported range"
        }
    }

    fun isValidAt(now: EpochMillis, minimumRemainingMillis: Long = 0L): Boolean {
        require(minimumRemainingMillis >= 0) {
            "minimum remaining lease time must not be negative"
        }
        // Bounded by the largest integer a JSON number represents exactly.
        if (now.value <= 0 || now.value > 9_007_199_254_740_991L) return false
        // Checked before adding, so now plus the margin can neither pass the JSON-safe bound nor
        // overflow Long.
        if (minimumRemainingMillis > 9_007_199_254_740_991L - now.value) return false
        // Strictly less: a lease with exactly the margin left counts as invalid.
        return now.value + minimumRemainingMillis < expiresAt.value
    }
}
