/*
 * Holds one transfer's IDs and routing counters, and rejects malformed IDs, a negative route
 * revision or a hop count above the protocol maximum when it is constructed.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1TransferMetadata(
    val workId: String,
    val transferId: String,
    val layer: SimpleV1MessageLayer,
    val routeRevision: Long,
    val hopCount: Int
) {
    init {
        SimpleV1Validation.requireId(workId, "transfer work ID")
        SimpleV1Validation.requireId(transferId, "transfer ID")
        require(routeRevision >= 0) { "transfer route revision must be non-negative" }
        require(hopCount in 0..SimpleV1ProtocolLimits.MAX_HOPS) { "transfer hop count is invalid" }
    }
}
