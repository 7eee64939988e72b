package com.alvora.c2r.data.local

/**
 * Holds contiguousSequence for one peer, origin and incarnation. summaryHash may be null.
 */
data class SyncCursorEntity(
    val peerNodeId: String,
    val originNodeId: String,
    val originIncarnationId: String,
    val contiguousSequence: Long,
    val summaryHash: String?,
    val updatedAtEpochMillis: Long,
)
