/*
 * Room entity for the outbound work table: each row is one queued outbound item, keyed by workId,
 * holding its subject, next hop and final destination, retry timing and attempt count, expiry,
 * state and acknowledgement.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * workId is the only primary key, so no two rows can share one; every time column holds epoch
 * milliseconds.
 */
@Entity(tableName = DatabaseNames.OUTBOUND_WORK)
data class OutboundWorkEntity(
    @PrimaryKey val workId: String,
    val subjectTypeCode: String,
    val subjectId: String,
    val expectedAcknowledgementReceiptId: String,
    val nextHopCode: String,
    val nextHopNodeId: String?,
    val finalDestinationCode: String,
    val finalDestinationNodeId: String?,
    val messageLayerCode: String,
    val urgency: Int,
    val routeRevision: Long,
    val hopCount: Int,
    val firstQueuedAtEpochMillis: Long,
    val nextEligibleAtEpochMillis: Long,
    val attemptCount: Int,
    val lastAttemptAtEpochMillis: Long?,
    val expiresAtEpochMillis: Long,
    val stateCode: String,
    val lastFailureCode: String?,
    val acknowledgedReceiptId: String?,
    val acknowledgedAtEpochMillis: Long?
)
