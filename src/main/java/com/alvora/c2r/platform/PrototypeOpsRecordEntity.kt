/*
 * Holds one operations record as plain values: kind, direction and delivery state as string codes,
 * epoch-millisecond timestamps, hop limits, relay and gateway flags, and retry bookkeeping.
 */
package com.alvora.c2r.platform

data class PrototypeOpsRecordEntity(
    val recordId: String,
    val kindCode: String,
    val originNodeId: String,
    val authorLabel: String,
    val body: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val hopCount: Int,
    val maxHops: Int,
    val directionCode: String,
    val deliveryStateCode: String,
    val relayEligible: Boolean,
    val gatewayEligible: Boolean,
    val lastPeerNodeId: String?,
    val attemptCount: Int,
    val failureReason: String?,
)
