/*
 * Holds one route candidate as plain values, with node ids as strings and times as epoch
 * milliseconds.
 */
package com.alvora.c2r.data.local

data class RouteCandidateEntity(
    val routeId: String,
    val destinationNodeId: String,
    val nextHopNodeId: String,
    val hopCount: Int,
    val confidencePermille: Int,
    val sourceCode: String,
    val selected: Boolean,
    val lastVerifiedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long
)
