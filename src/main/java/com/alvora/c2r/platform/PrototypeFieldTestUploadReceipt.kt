/*
 * Holds the checked values from a server reply, as built by validateReceipt.
 */
package com.alvora.c2r.platform

data class PrototypeFieldTestUploadReceipt(
    val requestId: String,
    val uploadId: String,
    val payloadSha256: String,
    val sessionCount: Int,
    val eventCount: Int,
    val duplicateUpload: Boolean,
)
