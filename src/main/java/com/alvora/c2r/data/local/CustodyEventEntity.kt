/*
 * Room row for one signed custody event of a record, keyed by eventId, with the event and record
 * hashes and the issuer's signature and public key.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index column order matches the filter and sort in pageEvents.
 */
@Entity(
    tableName = "custody_events",
    indices = [Index(value = ["recordId", "occurredAtEpochMillis", "eventId"])]
)
data class CustodyEventEntity(
    @PrimaryKey val eventId: String,
    val eventHash: String,
    val recordId: String,
    val recordHash: String,
    val eventTypeCode: String,
    val observedByNodeId: String,
    val relatedNodeId: String?,
    val occurredAtEpochMillis: Long,
    val externalReference: String?,
    val issuerSignature: ByteArray,
    val issuerPublicKey: ByteArray,
)
