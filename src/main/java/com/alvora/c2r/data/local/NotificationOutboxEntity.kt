/*
 * Room row for a queued notification, keyed by notificationId, with state, retry timing, attempt
 * count and optional last failure.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notification_outbox")
data class NotificationOutboxEntity(
    @PrimaryKey val notificationId: String,
    @ColumnInfo(index = true) val recordId: String,
    val categoryCode: String,
    val coalesceKey: String,
    val stateCode: String,
    val createdAtEpochMillis: Long,
    val nextAttemptAtEpochMillis: Long,
    val attemptCount: Int,
    val lastFailureCode: String?,
)
