/*
 * Pairs a request id and JSON payload with its session and event counts.
 */
package com.alvora.c2r.platform

data class PrototypeFieldTestUploadBatch(
    val requestId: String,
    val payloadJson: String,
    val sessionCount: Int,
    val eventCount: Int,
)
