/*
 * Plain holder for one message's projected fields; destinationNodeId and expiresAtEpochMillis may
 * be null.
 */
package com.alvora.c2r.data.local

data class MessageProjectionEntity(
    val recordId: String,
    val threadId: String,
    val senderNodeId: String,
    val destinationNodeId: String?,
    val messageKindCode: String,
    val occurredAtEpochMillis: Long,
    val expiresAtEpochMillis: Long?,
    val localOrigin: Boolean,
)
