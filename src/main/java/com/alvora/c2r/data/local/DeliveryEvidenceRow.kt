/*
 * Plain result class, not a Room table.
 */
package com.alvora.c2r.data.local

/**
 * Field names must match the aliases in pageEvents' SELECT, such as eventId AS evidenceId, or Room
 * cannot map the columns.
 */
data class DeliveryEvidenceRow(
    val evidenceId: String,
    val evidenceHash: String,
    val recordId: String,
    val recordHash: String,
    val typeCode: String,
    val observedByNodeId: String,
    val relatedNodeId: String?,
    val occurredAtEpochMillis: Long,
    val externalReference: String?,
    val issuerSignature: ByteArray,
    val issuerPublicKey: ByteArray,
)
