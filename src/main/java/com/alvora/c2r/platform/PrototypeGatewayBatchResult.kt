/*
 * Batch outcome: the Empty object, or Ready carrying batch id, record count and payload hash.
 */
package com.alvora.c2r.platform

sealed interface PrototypeGatewayBatchResult {
    data object Empty : PrototypeGatewayBatchResult
    data class Ready(
        val batchId: String,
        val recordCount: Int,
        val payloadPreviewHash: String,
    ) : PrototypeGatewayBatchResult
}
