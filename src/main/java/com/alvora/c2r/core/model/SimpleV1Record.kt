/*
 * Holds one record's identity, routing, payload and lifetime, and the constructor rejects
 * inconsistent timestamps, hop limits and sequence numbers.
 */
package com.alvora.c2r.core.model

data class SimpleV1Record(
    val recordId: RecordId,
    val contentHash: ContentHash,
    val originNodeId: NodeId,
    val finalDestination: OperationalEndpoint,
    val recordType: RecordType,
    val canonicalPayload: CanonicalRecordPayload,
    val createdAt: EpochMillis,
    val expiresAt: EpochMillis,
    val maxHops: Int,
    val originSequence: OriginSequence? = null,
) {
    init {
        require(createdAt.value > 0L) { "record creation time must be positive" }
        // Equal times fail, because expiry must be strictly later than creation.
        require(expiresAt > createdAt) { "record expiry must be after creation" }
        require(maxHops in 1..64) { "max hops must be in 1..64" }
        // A missing sequence is allowed, but a present one must be at least 1.
        require(originSequence == null || originSequence.value > 0L) {
            "origin sequence must be greater than zero when present"
        }
    }
}
