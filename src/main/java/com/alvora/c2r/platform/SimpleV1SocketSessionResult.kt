/*
 * Holds the outcome of one socket session as counts, sequence sets and status.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.SimpleV1Record

/**
 * Callers must supply the four counts and completed; the collections default to empty and
 * failureCode to null.
 */
data class SimpleV1SocketSessionResult(
    val offeredCount: Int,
    val dataWrittenCount: Int,
    val exactAcknowledgementCount: Int,
    val inboundCommitCount: Int,
    val newlyCommittedInboundRecords: List<SimpleV1Record> = emptyList(),
    val fieldTestAttemptedSequences: Set<Int> = emptySet(),
    val fieldTestWrittenSequences: Set<Int> = emptySet(),
    val fieldTestAcknowledgedSequences: Set<Int> = emptySet(),
    val fieldTestReceivedSequences: Set<Int> = emptySet(),
    val completed: Boolean,
    val failureCode: String? = null
)
