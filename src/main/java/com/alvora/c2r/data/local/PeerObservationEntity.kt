/*
 * Room row for peer_observations: one sighting of a peer node with transport, discovery source,
 * optional protocol and signal data, and an expiry. Indexes serve expiry scans and lookups by
 * peer, relation and expiry.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "peer_observations",
    indices = [
        Index(value = ["expiresAtEpochMillis"]),
        Index(value = ["peerNodeId", "relationCode", "expiresAtEpochMillis"]),
    ],
)
data class PeerObservationEntity(
    @PrimaryKey val observationId: String,
    val peerNodeId: String,
    val relationCode: String,
    val transportCode: String,
    val discoverySourceCode: String,
    val protocolMajor: Int?,
    val observedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val signalDbm: Int?,
    val signalScopeCode: String?,
)
