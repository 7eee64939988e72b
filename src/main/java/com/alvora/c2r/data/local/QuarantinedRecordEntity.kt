/*
 * Holds one quarantine entry: a record's observed hash against an optional accepted hash, with
 * reason code and time.
 */
package com.alvora.c2r.data.local

data class QuarantinedRecordEntity(
    val quarantineId: String,
    val recordId: String,
    val acceptedHash: String?,
    val observedHash: String,
    val reasonCode: String,
    val sourceNodeId: String?,
    val observedAtEpochMillis: Long,
    val metadataCanonical: String?
)
