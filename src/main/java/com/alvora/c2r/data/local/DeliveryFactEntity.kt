/*
 * Room row for one delivery fact, keyed by receipt id, linking a record and its content hash to
 * the issuing node, the intended recipient and an optional mission revision.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "delivery_fact_v1")
data class DeliveryFactEntity(
    @PrimaryKey val receiptId: String,
    val factTypeCode: String,
    val recordId: String,
    val contentHash: String,
    val issuerNodeId: String,
    val intendedRecipientCode: String,
    val intendedRecipientNodeId: String?,
    val missionId: String?,
    val missionRevision: Int?,
    val committedAtEpochMillis: Long,
)
