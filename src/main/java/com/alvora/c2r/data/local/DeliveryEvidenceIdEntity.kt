/*
 * Room table that stores each evidence id once, with its hash, record, branch code and observation
 * time.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index supports per-record lookups ordered by time, then id.
 */
@Entity(
    tableName = "delivery_evidence_ids",
    indices = [Index(value = ["recordId", "observedAtEpochMillis", "evidenceId"])]
)
data class DeliveryEvidenceIdEntity(
    @PrimaryKey val evidenceId: String,
    val evidenceHash: String,
    val recordId: String,
    val branchCode: String,
    val observedAtEpochMillis: Long,
)
