/*
 * Holds one observed link between two nodes, with its transport, source, observation and expiry
 * times, and optional latency and signal readings.
 */
package com.alvora.c2r.data.local

data class LinkObservationEntity(
    val observationId: String,
    val fromNodeId: String,
    val toNodeId: String,
    val transportCode: String,
    val observationSourceCode: String,
    val observedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val latencyMillis: Long?,
    val signalDbm: Int?,
    val signalScopeCode: String?,
    val success: Boolean,
)
