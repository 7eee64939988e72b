/*
 * A Room row for one operational record, keyed by recordId, that stores the canonical payload
 * bytes with their content hash, origin, destination, expiry and hop limit.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indexes serve lookups by origin and destination and the retention scan, which filters on
 * expiresAtEpochMillis.
 */
@Entity(
    tableName = DatabaseNames.OPERATIONAL_RECORDS,
    indices = [
        Index("expiresAtEpochMillis"),
        Index("finalDestinationCode"),
        Index("originNodeId"),
    ],
)
data class OperationalRecordEntity(
    @PrimaryKey val recordId: String,
    val contentHash: String,
    val originNodeId: String,
    val finalDestinationCode: String,
    val finalDestinationNodeId: String?,
    val recordTypeCode: String,
    val canonicalPayload: ByteArray,
    val createdAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val maxHops: Int,
    val originSequence: Long?,
)
