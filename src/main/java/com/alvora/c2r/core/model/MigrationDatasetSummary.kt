/*
 * Holds record, delivery-fact, outbound-work and mission-revision counts plus an optional
 * aggregate hash.
 */
package com.alvora.c2r.core.model

data class MigrationDatasetSummary(
    val recordCount: Long,
    val deliveryFactCount: Long,
    val outboundWorkCount: Long,
    val missionRevisionCount: Long,
    val aggregateHash: ContentHash?,
) {
    /**
     * Each count may be zero but not negative; a negative count throws IllegalArgumentException,
     * and aggregateHash may be null.
     */
    init {
        require(recordCount >= 0) { "migration record count must not be negative" }
        require(deliveryFactCount >= 0) { "migration delivery fact count must not be negative" }
        require(outboundWorkCount >= 0) { "migration outbound work count must not be negative" }
        require(missionRevisionCount >= 0) { "migration mission revision count must not be negative" }
    }
}
