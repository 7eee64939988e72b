/*
 * Room entity for one outbox_item row. It tracks a pending send for an operational record: its
 * state, priority, retry timing, attempt count, optional expiry and last failure. OutboxDao reads
 * and updates these columns by their declared names.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * RESTRICT blocks deleting an operational record while any outbox item still references it. The
 * record_id index supports that check and lookups by record. The composite index starts with
 * state_code.
 */
@Entity(
    tableName = "outbox_item",
    foreignKeys = [
        ForeignKey(
            entity = OperationalRecordEntity::class,
            parentColumns = ["record_id"],
            childColumns = ["record_id"],
            onDelete = ForeignKey.RESTRICT,
        ),
    ],
    indices = [
        Index("record_id"),
        Index(value = ["state_code", "purpose_code", "priority_rank", "next_attempt_at_epoch_millis", "created_at_epoch_millis"]),
    ],
)
data class OutboxItemEntity(
    @PrimaryKey
    @ColumnInfo(name = "outbox_id")
    val outboxId: String,
    @ColumnInfo(name = "record_id")
    val recordId: String,
    @ColumnInfo(name = "target_peer_node_id")
    val targetPeerNodeId: String?,
    @ColumnInfo(name = "purpose_code")
    val purposeCode: String,
    @ColumnInfo(name = "state_code")
    val stateCode: String,
    @ColumnInfo(name = "priority_rank")
    val priorityRank: Int,
    @ColumnInfo(name = "created_at_epoch_millis")
    val createdAtEpochMillis: Long,
    @ColumnInfo(name = "next_attempt_at_epoch_millis")
    val nextAttemptAtEpochMillis: Long,
    @ColumnInfo(name = "last_attempt_at_epoch_millis")
    val lastAttemptAtEpochMillis: Long?,
    @ColumnInfo(name = "attempt_count")
    val attemptCount: Int,
    @ColumnInfo(name = "expires_at_epoch_millis")
    val expiresAtEpochMillis: Long?,
    @ColumnInfo(name = "last_failure_code")
    val lastFailureCode: String?,
)
