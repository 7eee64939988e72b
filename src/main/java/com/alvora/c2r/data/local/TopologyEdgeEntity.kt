package com.alvora.c2r.data.local

/**
 * One observed link from fromNodeId to toNodeId. Times are epoch milliseconds.
 */
data class TopologyEdgeEntity(
    val fromNodeId: String,
    val toNodeId: String,
    val transportCode: String,
    val evidenceScopeCode: String,
    val confidencePermille: Int,
    val firstObservedAtEpochMillis: Long,
    val lastObservedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val lastSignalDbm: Int?
)
