package com.alvora.c2r.data.local

/**
 * All fields are read-only, so recording an attempt or acknowledgement needs a new instance via
 * copy(); equals compares every field, not only workId.
 */
data class OutboundWorkEntity(
    val workId: String,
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
