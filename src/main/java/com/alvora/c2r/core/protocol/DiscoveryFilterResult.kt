/*
 * Result of discovery filtering: an accepted provisional hint, or a rejection with its reason.
 */
package com.alvora.c2r.core.protocol

public sealed interface DiscoveryFilterResult {
    public data class Provisional(
        public val hint: ProvisionalDiscoveryHint
    ) : DiscoveryFilterResult

    public data class Rejected(
        public val reason: DiscoveryRejection
    ) : DiscoveryFilterResult
}
