/*
 * Holds one receipt event linking a record and its hash to an issuer, optional recipient and time.
 */
package com.alvora.c2r.data.local

data class ReceiptEventEntity(
    val receiptId: String,
    val receiptHash: String,
    val recordId: String,
    val recordHash: String,
    val receiptTypeCode: String,
    val issuerNodeId: String,
    val intendedRecipientNodeId: String?,
    val occurredAtEpochMillis: Long,
    val externalReference: String?,
    val issuerSignature: ByteArray,
    val issuerPublicKey: ByteArray
)
