/*
 * Holds one gateway batch row: payload JSON, its hash, record count, status and optional failure.
 */
package com.alvora.c2r.platform

data class PrototypeGatewayBatchEntity(
    val batchId: String,
    val createdAtEpochMillis: Long,
    val recordCount: Int,
    val statusCode: String,
    val payloadPreviewHash: String,
    val payloadJson: String,
    val failureReason: String?,
)
