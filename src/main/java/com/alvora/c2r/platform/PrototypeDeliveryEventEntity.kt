/*
 * One delivery event; its record and peer ids may be absent.
 */
package com.alvora.c2r.platform

data class PrototypeDeliveryEventEntity(
    val eventId: String,
    val recordId: String?,
    val eventTypeCode: String,
    val peerNodeId: String?,
    val atEpochMillis: Long,
    val detail: String,
)
