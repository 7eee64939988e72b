/*
 * Room row for each handled id, tying it to a record with handled and expiry times.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both indices serve queries that filter by record or by expiry.
 */
@Entity(
    tableName = "notification_handled_ids",
    indices = [Index("recordId"), Index("expiresAtEpochMillis")],
)
data class NotificationHandledIdEntity(
    @PrimaryKey val handledId: String,
    val recordId: String,
    val handledAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
)
