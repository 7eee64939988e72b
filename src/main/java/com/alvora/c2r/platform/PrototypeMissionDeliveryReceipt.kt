/*
 * Receipt for a delivered mission record; its creation time defaults to the clock reading when the
 * object is constructed.
 */
package com.alvora.c2r.platform

data class PrototypeMissionDeliveryReceipt(
    val serverRecordId: String,
    val missionBodySha256: String,
    val deliveredByNodeId: String,
    val receiptType: String = MISSION_ASSIGNMENT_DELIVERED,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
)
