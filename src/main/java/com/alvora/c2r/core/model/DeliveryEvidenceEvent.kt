/*
 * Records one observation of a record's delivery progress. It links the evidence and record ids to
 * their hashes, the observing node and the time. Construction rejects a non-positive time and a
 * malformed external reference.
 */
package com.alvora.c2r.core.model

data class DeliveryEvidenceEvent(
    val evidenceId: EvidenceId,
    val evidenceHash: ContentHash,
    val recordId: RecordId,
    val recordHash: ContentHash,
    val type: DeliveryEvidenceType,
    val observedBy: NodeId,
    val observedAt: EpochMillis,
    val relatedNodeId: NodeId? = null,
    val externalReference: String? = null,
) {
    init {
        require(observedAt.value > 0) { "delivery evidence time must be positive" }
        // A null reference skips these checks. An empty string fails, as do more than 256
        // characters or any ISO control character, such as a newline.
        externalReference?.let { value ->
            require(value.length in 1..MAX_REFERENCE_LENGTH) {
                "external reference must contain 1..$MAX_REFERENCE_LENGTH characters"
            }
            require(value.none(Char::isISOControl)) {
                "external reference must not contain control characters"
            }
        }
    }

    companion object {
        const val MAX_REFERENCE_LENGTH = 256
    }
}
