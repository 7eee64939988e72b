/*
 * Immutable tally of record counts per delivery state, a field-event count and an optional last
 * batch label, all zero or null by default.
 */
package com.alvora.c2r.platform

data class PrototypeOperationsSummary(
    val queuedCount: Int = 0,
    val sentCount: Int = 0,
    val receivedCount: Int = 0,
    val retryCount: Int = 0,
    val failedCount: Int = 0,
    val gatewayPendingCount: Int = 0,
    val gatewayReadyCount: Int = 0,
    val fieldEventCount: Int = 0,
    val lastGatewayBatch: String? = null,
)
