/*
 * Room row for public_profiles, keyed by nodeId so each node holds one profile at a time. Indexes
 * serve expiry scans and filtering by visibility scope together with expiry.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "public_profiles",
    indices = [
        Index(value = ["expiresAtEpochMillis"]),
        Index(value = ["visibilityScopeCode", "expiresAtEpochMillis"]),
    ],
)
data class PublicProfileEntity(
    @PrimaryKey val nodeId: String,
    val nickname: String,
    val coarseAgeBand: String?,
    val capabilityTagsCanonical: String,
    val visibilityScopeCode: String,
    val publishedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val sourceRecordId: String,
)
