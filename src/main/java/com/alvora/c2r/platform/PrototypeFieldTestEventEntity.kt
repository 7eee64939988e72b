/*
 * One logged field test event, optionally tied to a record.
 */
package com.alvora.c2r.platform

data class PrototypeFieldTestEventEntity(
    val eventId: String,
    val eventTypeCode: String,
    val atEpochMillis: Long,
    val summary: String,
    val recordId: String?,
)
