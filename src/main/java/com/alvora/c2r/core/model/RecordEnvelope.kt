package com.alvora.c2r.core.model

/** The signed, non-payload fields of a mesh record (see SignatureInputV1). */
data class RecordEnvelope(
    val protocolMajor: Int,
    val recordId: RecordId,
    val recordType: RecordType,
    val originNodeId: NodeId,
    val originIncarnationId: IncarnationId,
    val originSequence: OriginSequence,
    val visibility: VisibilityScope,
    val createdAt: EpochMillis,
    val expiresAt: EpochMillis,
    val maxHops: Int,
    val priority: Priority,
    val payloadEncoding: PayloadEncoding,
    val payloadHash: ContentHash,
)
