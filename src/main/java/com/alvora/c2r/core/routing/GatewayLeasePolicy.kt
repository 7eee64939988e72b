/*
 * Holds the limits the evaluator applies to leases: the longest allowed issue-to-expiry span and
 * how far ahead of now an issue time may lie.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis

data class GatewayLeasePolicy(
    val maximumLifetime: DurationMillis = DEFAULT_MAXIMUM_LIFETIME,
    val maximumFutureIssueSkew: DurationMillis = DEFAULT_FUTURE_ISSUE_SKEW,
) {
    init {
        require(maximumLifetime.value > 0L) {
            "maximum gateway lease lifetime must be positive"
        }
    }

    companion object {
        /**
         * Fifteen minutes of lifetime and one minute of future skew.
         */
        val DEFAULT_MAXIMUM_LIFETIME = DurationMillis(900_000L)
        val DEFAULT_FUTURE_ISSUE_SKEW = DurationMillis(60_000L)
    }
}
