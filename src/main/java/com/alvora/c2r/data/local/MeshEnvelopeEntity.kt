/*
 * Holds one stored mesh envelope as flat fields: identity, hashes, origin details, routing and
 * expiry limits, and raw key, payload and signature bytes.
 */
package com.alvora.c2r.data.local

/**
 * As a data class with ByteArray fields, generated equals and hashCode compare those arrays by
 * reference.
 */
data class MeshEnvelopeEntity(
    val recordId: String,
    val recordHash: String,
    val payloadHash: String,
    val canonicalVersion: Int,
    val protocolMajor: Int,
    val originNodeId: String,
    val originIncarnationId: String,
    val originSequence: Long,
    val recordTypeCode: String,
    val visibilityScopeCode: String,
    val destinationNodeId: String?,
    val createdAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val maxHops: Int,
    val priorityCode: String,
    val payloadEncodingCode: String,
    val originPublicKey: ByteArray,
    val payloadBytes: ByteArray,
    val signature: ByteArray,
    val acceptedAtEpochMillis: Long,
)
