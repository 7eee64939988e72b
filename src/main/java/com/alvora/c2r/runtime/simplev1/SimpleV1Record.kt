/*
 * Holds one record as an immutable, validated value and exposes it as a data subject identified by
 * its record ID and content hash. Construction checks every field against the protocol limits,
 * encodes the record canonically to bound its size, and confirms it maps to the domain model, so
 * an invalid record throws from require instead of existing. The companion factories build the
 * domain canonical record first and convert it back through fromDomain, so a record made that way
 * passes the domain checks and then this constructor.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1

data class SimpleV1Record(
    val recordId: String,
    val contentHash: String,
    val originNodeId: String,
    val finalDestination: SimpleV1OperationalEndpoint,
    val recordType: String,
    val canonicalPayload: SimpleV1Bytes,
    val createdAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val maxHops: Int,
    val originSequence: Long?
) : SimpleV1DataSubject {
    init {
        SimpleV1Validation.requireId(recordId, "record ID")
        SimpleV1Validation.requireHash(contentHash, "record content hash")
        SimpleV1Validation.requireNodeId(originNodeId, "record origin node ID")
        SimpleV1Validation.requireType(recordType, "record type")
        // Expiry must be strictly later: created at 1000 with expiry 1000 is rejected, while
        // expiry 1001 passes.
        require(createdAtEpochMillis > 0) { "record creation time must be positive" }
        require(expiresAtEpochMillis > createdAtEpochMillis) { "record expiry must be after creation" }
        // Hops must lie in 1..64, so zero is rejected.
        require(maxHops in 1..SimpleV1ProtocolLimits.MAX_HOPS) { "record max hops is invalid" }
        // Null means there is no origin sequence; otherwise 0 and negative values fail.
        require(originSequence == null || originSequence > 0) { "record origin sequence must be positive" }
        // This encodes the partly constructed record, so it depends on every property above
        // already being assigned; the body may be at most 65536 bytes.
        require(SimpleV1CanonicalSubjects.encodeRecord(this).size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "record canonical body is too large"
        }
        // Fails if the record cannot be mapped to the domain model.
        toDomain()
    }

    /**
     * The record is encoded again on each read, because the size is not cached.
     */
    override val canonicalSizeBytes: Int get() = canonicalBytes().size

    override val subjectType: SimpleV1SubjectType get() = SimpleV1SubjectType.RECORD
    override val subjectId: String get() = recordId
    override val subjectHash: String get() = contentHash

    @Deprecated("Use finalDestination to preserve SERVER versus NODE identity")
    val finalDestinationNodeId: String get() = when (val endpoint = finalDestination) {
        SimpleV1OperationalEndpoint.Server -> "SERVER"
        is SimpleV1OperationalEndpoint.Node -> endpoint.nodeId
    }

    override fun canonicalBytes(): ByteArray = SimpleV1CanonicalSubjects.encodeRecord(this)

    companion object {
        // Parses the string destination through fromLegacyDestination, then delegates to the
        // endpoint-based overload.
        fun create(
            recordId: String,
            originNodeId: String,
            finalDestinationNodeId: String,
            recordType: String,
            canonicalPayload: SimpleV1Bytes,
            createdAtEpochMillis: Long,
            expiresAtEpochMillis: Long,
            maxHops: Int,
            originSequence: Long?
        ): SimpleV1Record = create(
            recordId = recordId,
            originNodeId = originNodeId,
            finalDestination = SimpleV1OperationalEndpoint.fromLegacyDestination(
                value = finalDestinationNodeId
            ),
            recordType = recordType,
            canonicalPayload = canonicalPayload,
            createdAtEpochMillis = createdAtEpochMillis,
            expiresAtEpochMillis = expiresAtEpochMillis,
            maxHops = maxHops,
            originSequence = originSequence
        )

        // Wraps each raw value in its domain type, lets the domain canonical record apply its own
        // rules, and maps the result back through fromDomain.
        fun create(
            recordId: String,
            originNodeId: String,
            finalDestination: SimpleV1OperationalEndpoint,
            recordType: String,
            canonicalPayload: SimpleV1Bytes,
            createdAtEpochMillis: Long,
            expiresAtEpochMillis: Long,
            maxHops: Int,
            originSequence: Long?
        ): SimpleV1Record = fromDomain(
            record = SimpleV1RecordCanonicalV1.create(
                recordId = RecordId(value = recordId),
                originNodeId = NodeId(value = originNodeId),
                finalDestination = finalDestination.toDomain(),
                recordType = recordType.toDomainRecordType(),
                canonicalPayload = canonicalPayload.toByteArray(),
                createdAt = EpochMillis(value = createdAtEpochMillis),
                expiresAt = EpochMillis(value = expiresAtEpochMillis),
                maxHops = maxHops,
                originSequence = originSequence?.let(::OriginSequence)
            )
        )
    }
}
