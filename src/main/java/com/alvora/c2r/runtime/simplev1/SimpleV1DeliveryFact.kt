/*
 * Models a delivery fact tied to one data record by its ID and content hash, and rejects any
 * instance whose fields break the protocol rules. The init block checks each field, converts to
 * the domain model, encodes the canonical bytes, then checks their size limit and that their
 * SHA-256 hex equals factHash. The companion create methods build a domain DeliveryFact first and
 * convert it back with fromDomain. This is why callers of create never pass receiptId or factHash.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

/**
 * Delivery fact bound to one data record by its ID and content hash.
 */
public data class SimpleV1DeliveryFact public constructor(
    public val receiptId: String,
    public val factHash: String,
    public val factType: SimpleV1DeliveryFactType,
    public val recordId: String,
    public val recordContentHash: String,
    public val issuerNodeId: String,
    public val intendedRecipient: SimpleV1OperationalEndpoint,
    public val missionId: String?,
    public val missionRevision: Long?,
    public val committedAtEpochMillis: Long,
) : SimpleV1DataSubject {
    init {
        SimpleV1Validation.requireHash(receiptId, "delivery fact receipt ID")
        SimpleV1Validation.requireHash(factHash, "delivery fact hash")
        SimpleV1Validation.requireId(recordId, "delivery fact record ID")
        SimpleV1Validation.requireHash(recordContentHash, "delivery fact record hash")
        SimpleV1Validation.requireNodeId(issuerNodeId, "delivery fact issuer node ID")
        // Mission ID and revision are paired, so exactly one being null fails. For example,
        // missionId "m1" with a null missionRevision is rejected.
        require((missionId == null) == (missionRevision == null)) {
            "mission ID and revision must either both be present or both be absent"
        }
        if (missionId != null) {
            SimpleV1Validation.requireId(missionId, "mission ID")
            // A revision of 0 or below fails here. A null revision cannot reach this line because
            // of the pairing check above.
            require(missionRevision?.let { it > 0 } == true) { "mission revision must be positive" }
        }
        // Only MISSION_EVENT facts must name a mission; other fact types may carry one or omit it.
        require(
            factType != SimpleV1DeliveryFactType.MISSION_EVENT || missionId != null,
        ) { "mission event must name a mission revision" }
        require(committedAtEpochMillis > 0) { "delivery fact commit time must be positive" }
        // The returned value is discarded, so this call matters only for any exception it raises
        // during construction.
        toDomain()
        // Encoding runs after all field checks, so the bytes are built only from values that
        // passed them.
        val canonicalBytes = SimpleV1CanonicalSubjects.encodeDeliveryFact(this)
        require(canonicalBytes.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "delivery fact canonical body is too large"
        }
        // factHash must equal the hash of this instance's own encoding. Changing any encoded field
        // with copy, without supplying the matching hash, fails here.
        require(SimpleV1Hash.sha256Hex(canonicalBytes) == factHash) {
            "delivery fact hash does not match canonical bytes"
        }
    }

    public override val subjectType: SimpleV1SubjectType get() = SimpleV1SubjectType.DELIVERY_FACT
    public override val subjectId: String get() = receiptId
    public override val subjectHash: String get() = factHash
    /**
     * Re-encodes on each access rather than reusing the bytes computed in init.
     */
    public override val canonicalSizeBytes: Int get() = canonicalBytes().size

    public override fun canonicalBytes(): ByteArray =
        SimpleV1CanonicalSubjects.encodeDeliveryFact(this)

    /** Legacy string destination; SERVER must use [intendedRecipient]. */
    @Deprecated("Use intendedRecipient to preserve SERVER versus NODE identity")
    public val intendedRecipientNodeId: String
        get() = when (val recipient = intendedRecipient) {
            is SimpleV1OperationalEndpoint.Node -> recipient.nodeId
            // The Server endpoint is flattened to the string SERVER, which loses the type
            // distinction that intendedRecipient keeps.
            SimpleV1OperationalEndpoint.Server -> "SERVER"
        }

    public companion object {
        /**
         * Legacy overload: it turns the string destination into an endpoint with
         * fromLegacyDestination, then delegates to the endpoint overload.
         */
        public fun create(
            factType: SimpleV1DeliveryFactType,
            recordId: String,
            recordContentHash: String,
            issuerNodeId: String,
            intendedRecipientNodeId: String,
            missionId: String? = null,
            missionRevision: Long? = null,
            committedAtEpochMillis: Long,
        ): SimpleV1DeliveryFact = create(
            factType = factType,
            recordId = recordId,
            recordContentHash = recordContentHash,
            issuerNodeId = issuerNodeId,
            intendedRecipient = SimpleV1OperationalEndpoint.fromLegacyDestination(intendedRecipientNodeId),
            missionId = missionId,
            missionRevision = missionRevision,
            committedAtEpochMillis = committedAtEpochMillis,
        )

        public fun create(
            factType: SimpleV1DeliveryFactType,
            recordId: String,
            recordContentHash: String,
            issuerNodeId: String,
            intendedRecipient: SimpleV1OperationalEndpoint,
            missionId: String? = null,
            missionRevision: Long? = null,
            committedAtEpochMillis: Long,
        ): SimpleV1DeliveryFact {
            // The caller supplies only record-level data. The receipt ID and fact hash of the
            // result come from the domain fact through fromDomain.
            val domainFact = DeliveryFact.create(
                factType = factType.toDomainFactType(),
                recordId = RecordId(recordId),
                contentHash = ContentHash(recordContentHash),
                issuerNodeId = NodeId(issuerNodeId),
                intendedRecipient = intendedRecipient.toDomain(),
                missionRevision = missionId?.let {
                    // Built only when missionId is set. requireNotNull then throws if
                    // missionRevision was omitted.
                    MissionRevisionRef(
                        missionId = MissionId(it),
                        revision = requireNotNull(missionRevision).let { revision ->
                            // The domain model stores the revision as a positive Int.
                            require(revision in 1L..Int.MAX_VALUE.toLong()) {
                                "mission revision is outside the domain range"
                            }
                            // The range check makes toInt lossless. For example, 3000000000
                            // exceeds Int.MAX_VALUE, 2147483647, so it is rejected instead of
                            // wrapping.
                            revision.toInt()
                        },
                    )
                },
                committedAt = EpochMillis(committedAtEpochMillis),
            )
            // fromDomain builds an instance through the constructor, so the init checks run again
            // on the result.
            return fromDomain(domainFact)
        }
    }
}
