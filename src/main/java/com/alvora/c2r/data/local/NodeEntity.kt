/*
 * Room row type for the nodes table, keyed by nodeId; only the fingerprint and protocol major may
 * be null.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "nodes",
)
data class NodeEntity(
    @PrimaryKey val nodeId: String,
    val publicKeyFingerprint: String?,
    val protocolMajor: Int?,
    val capabilityBits: Long,
    val firstSeenAtEpochMillis: Long,
    val lastSeenAtEpochMillis: Long,
    val trustStateCode: String,
)
