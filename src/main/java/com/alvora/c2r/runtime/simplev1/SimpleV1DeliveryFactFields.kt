package com.alvora.c2r.runtime.simplev1

/**
 * Every delivery fact field except factHash; its canonical encoding is what gets hashed.
 */
data class SimpleV1DeliveryFactFields(
    val receiptId: String,
    val factType: SimpleV1DeliveryFactType,
    val recordId: String,
    val recordContentHash: String,
    val issuerNodeId: String,
    val intendedRecipient: SimpleV1OperationalEndpoint,
    val missionId: String?,
    val missionRevision: Long?,
    val committedAtEpochMillis: Long,
)
