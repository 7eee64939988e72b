/*
 * Models a delivery fact whose receipt id is the sha256Hex digest of its identity fields, so facts
 * agreeing on type, record, content hash, issuer, recipient and mission revision share one receipt
 * id. The create factory derives the id, and the init block recomputes it to reject any mismatch.
 * The commit time is not part of that identity.
 */
package com.alvora.c2r.core.model

/** Delivery fact whose receipt id is derived from its canonical identity fields. */
data class DeliveryFact internal constructor(
    val receiptId: ReceiptId,
    val factType: DeliveryFactType,
    val recordId: RecordId,
    val contentHash: ContentHash,
    val issuerNodeId: NodeId,
    val intendedRecipient: OperationalEndpoint,
    val missionRevision: MissionRevisionRef?,
    val committedAt: EpochMillis,
) {
    init {
        // EpochMillis already rejects negative values, so this check adds the rejection of exactly
        // zero.
        require(committedAt.value > 0) { "delivery fact commit time must be positive" }
        // Data-class copy also runs this init block, so changing recordId through copy while
        // keeping the old receiptId throws here.
        require(
            receiptId == deterministicReceiptId(
                factType = factType,
                recordId = recordId,
                contentHash = contentHash,
                issuerNodeId = issuerNodeId,
                intendedRecipient = intendedRecipient,
                missionRevision = missionRevision,
            ),
        ) { "receipt id must match the canonical delivery fact identity" }
        // Only MISSION_EVENT needs a revision; other types may pass null, which adds two empty
        // fields to the hash input.
        require(factType != DeliveryFactType.MISSION_EVENT || missionRevision != null) {
            "mission event fact must identify its mission revision"
        }
    }

    companion object {
        /**
         * The id comes from the same arguments, so the identity check always passes; a zero
         * committedAt or a MISSION_EVENT without a revision still throws.
         */
        fun create(
            factType: DeliveryFactType,
            recordId: RecordId,
            contentHash: ContentHash,
            issuerNodeId: NodeId,
            intendedRecipient: OperationalEndpoint,
            missionRevision: MissionRevisionRef? = null,
            committedAt: EpochMillis,
        ): DeliveryFact = DeliveryFact(
            receiptId = deterministicReceiptId(
                factType = factType,
                recordId = recordId,
                contentHash = contentHash,
                issuerNodeId = issuerNodeId,
                intendedRecipient = intendedRecipient,
                missionRevision = missionRevision,
            ),
            factType = factType,
            recordId = recordId,
            contentHash = contentHash,
            issuerNodeId = issuerNodeId,
            intendedRecipient = intendedRecipient,
            missionRevision = missionRevision,
            committedAt = committedAt,
        )

        /**
         * Because committedAt is excluded, committing the same fact again later yields the same
         * receipt id.
         */
        fun deterministicReceiptId(
            factType: DeliveryFactType,
            recordId: RecordId,
            contentHash: ContentHash,
            issuerNodeId: NodeId,
            intendedRecipient: OperationalEndpoint,
            missionRevision: MissionRevisionRef? = null,
        ): ReceiptId {
            // The fields are joined with "|" in a fixed order. A READ fact with no revision hashes
            // "read|record|hash|node|endpoint||", so changing the order or any wireValue changes
            // every receipt id.
            return ReceiptId(
                sha256Hex(
                    listOf(
                        factType.wireValue,
                        recordId.value,
                        contentHash.value,
                        issuerNodeId.value,
                        intendedRecipient.canonicalValue,
                        missionRevision?.missionId?.value.orEmpty(),
                        missionRevision?.revision?.toString().orEmpty(),
                    ).joinToString(separator = "|"),
                ),
            )
        }
    }
}
