/*
 * Holds an immutable view of one known peer: its source, direct reachability, connection state and
 * last-seen time, plus optional signal strength, position, heading, role, gradient and route to a
 * gateway.
 */
package com.alvora.c2r.platform

data class PrototypePeerSnapshot(
    val nodeId: String,
    val label: String,
    val source: String,
    val directReachable: Boolean,
    val connected: Boolean,
    val lastSeenAtEpochMillis: Long = 0L,
    val wifiSignalDbm: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val headingDegrees: Float? = null,
    val roleCode: String = "unknown",
    val gradient: Int? = null,
    val routeToGateway: List<String> = emptyList(),
)
