/*
 * Converts between the SimpleV1 wire types and the core domain model for records, delivery facts,
 * endpoints, record types and fact types. Record conversion calls
 * SimpleV1RecordCanonicalV1.requireValid in both directions, so an invalid record fails on either
 * side. An outgoing fact must carry the receipt ID that DeliveryFact.deterministicReceiptId
 * derives from its identity fields. Its fields are then encoded by SimpleV1CanonicalSubjects and
 * hashed with SimpleV1Hash to fill factHash. Incoming facts are not rehashed here: they are mapped
 * field by field, and mission revisions are narrowed from Long to Int.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.core.model.CanonicalRecordPayload
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.core.model.SimpleV1Record as DomainSimpleV1Record

/**
 * Maps the wire endpoint to the domain one: Server stays Server, and a Node's raw nodeId string is
 * wrapped in NodeId; toSimpleV1Wire below does the reverse.
 */
internal fun SimpleV1OperationalEndpoint.toDomain(): OperationalEndpoint = when (this) {
    SimpleV1OperationalEndpoint.Server -> OperationalEndpoint.Server
    is SimpleV1OperationalEndpoint.Node -> OperationalEndpoint.Node(NodeId(nodeId))
}

internal fun OperationalEndpoint.toSimpleV1Wire(): SimpleV1OperationalEndpoint = when (this) {
    is OperationalEndpoint.Node -> SimpleV1OperationalEndpoint.Node(nodeId.value)
    OperationalEndpoint.Server -> SimpleV1OperationalEndpoint.Server
}

internal fun SimpleV1Record.toDomain(): DomainSimpleV1Record = SimpleV1RecordCanonicalV1.requireValid(
    DomainSimpleV1Record(
        recordId = RecordId(recordId),
        contentHash = ContentHash(contentHash),
        originNodeId = NodeId(originNodeId),
        finalDestination = finalDestination.toDomain(),
        recordType = recordType.toDomainRecordType(),
        canonicalPayload = CanonicalRecordPayload.copyOf(canonicalPayload.toByteArray()),
        createdAt = EpochMillis(createdAtEpochMillis),
        expiresAt = EpochMillis(expiresAtEpochMillis),
        maxHops = maxHops,
        originSequence = originSequence?.let(::OriginSequence),
    ),
)

internal fun SimpleV1Record.Companion.fromDomain(record: DomainSimpleV1Record): SimpleV1Record {
    // Validation runs before any wire field is built, so an invalid domain record never reaches
    // the wire form.
    SimpleV1RecordCanonicalV1.requireValid(record)
    return SimpleV1Record(
        recordId = record.recordId.value,
        contentHash = record.contentHash.value,
        originNodeId = record.originNodeId.value,
        finalDestination = record.finalDestination.toSimpleV1Wire(),
        recordType = record.recordType.toWireRecordType(),
        canonicalPayload = SimpleV1Bytes.copyOf(record.canonicalPayload.copyBytes()),
        createdAtEpochMillis = record.createdAt.value,
        expiresAtEpochMillis = record.expiresAt.value,
        maxHops = record.maxHops,
        originSequence = record.originSequence?.value,
    )
}

/**
 * Maps field by field; neither the receipt ID nor factHash is checked here.
 */
internal fun SimpleV1DeliveryFact.toDomain(): DeliveryFact = DeliveryFact(
    receiptId = ReceiptId(receiptId),
    factType = factType.toDomainFactType(),
    recordId = RecordId(recordId),
    contentHash = ContentHash(recordContentHash),
    issuerNodeId = NodeId(issuerNodeId),
    intendedRecipient = intendedRecipient.toDomain(),
    missionRevision = missionId?.let {
        // A non-null missionId creates the mission reference, and then missionRevision must be
        // non-null (requireNotNull throws otherwise) and within 1..Int.MAX_VALUE; a revision sent
        // without a missionId is not carried over.
        MissionRevisionRef(
            missionId = MissionId(it),
            revision = requireNotNull(missionRevision).toIntExact("mission revision"),
        )
    },
    committedAt = EpochMillis(committedAtEpochMillis),
)

internal fun SimpleV1DeliveryFact.Companion.fromDomain(fact: DeliveryFact): SimpleV1DeliveryFact {
    // The receipt ID is derived from the type, record, content hash, issuer, recipient and mission
    // revision but not from committedAt, so two facts that differ only in commit time share a
    // receipt ID yet get different factHash values.
    require(
        fact.receiptId == DeliveryFact.deterministicReceiptId(
            factType = fact.factType,
            recordId = fact.recordId,
            contentHash = fact.contentHash,
            issuerNodeId = fact.issuerNodeId,
            intendedRecipient = fact.intendedRecipient,
            missionRevision = fact.missionRevision,
        ),
    ) {
        "declared receipt ID does not match canonical DeliveryFact identity"
    }
    // Mission ID and revision are either both null or both set, since both come from the same
    // missionRevision; the revision widens from Int to Long, so 3 becomes 3L.
    val fields = SimpleV1DeliveryFactFields(
        receiptId = fact.receiptId.value,
        factType = fact.factType.toWireFactType(),
        recordId = fact.recordId.value,
        recordContentHash = fact.contentHash.value,
        issuerNodeId = fact.issuerNodeId.value,
        intendedRecipient = fact.intendedRecipient.toSimpleV1Wire(),
        missionId = fact.missionRevision?.missionId?.value,
        missionRevision = fact.missionRevision?.revision?.toLong(),
        committedAtEpochMillis = fact.committedAt.value,
    )
    // factHash is the SHA-256 hex of this encoding, which covers receiptId and
    // committedAtEpochMillis too.
    val canonicalBytes = SimpleV1CanonicalSubjects.encodeDeliveryFactFields(fields)
    // The returned fact reuses the hashed fields unchanged, so factHash matches the other fields
    // as sent.
    return SimpleV1DeliveryFact(
        receiptId = fields.receiptId,
        factHash = SimpleV1Hash.sha256Hex(canonicalBytes),
        factType = fields.factType,
        recordId = fields.recordId,
        recordContentHash = fields.recordContentHash,
        issuerNodeId = fields.issuerNodeId,
        intendedRecipient = fields.intendedRecipient,
        missionId = fields.missionId,
        missionRevision = fields.missionRevision,
        committedAtEpochMillis = fields.committedAtEpochMillis,
    )
}

/**
 * Accepts either a type's wireValue or its enum constant name, plus CHAT as an extra spelling of
 * DIRECT_MESSAGE; branches are tried from top to bottom, and anything else throws
 * IllegalArgumentException.
 */
internal fun String.toDomainRecordType(): RecordType = when {
    this == RecordType.DIRECT_MESSAGE.wireValue || this == "DIRECT_MESSAGE" || this == "CHAT" ->
        RecordType.DIRECT_MESSAGE
    this == RecordType.CLUSTER_MESSAGE.wireValue || this == "CLUSTER_MESSAGE" -> RecordType.CLUSTER_MESSAGE
    this == RecordType.SOS.wireValue || this == "SOS" -> RecordType.SOS
    this == RecordType.RESOURCE.wireValue || this == "RESOURCE" -> RecordType.RESOURCE
    this == RecordType.PROFILE.wireValue || this == "PROFILE" -> RecordType.PROFILE
    this == RecordType.DELIVERY_EVIDENCE.wireValue || this == "DELIVERY_EVIDENCE" -> RecordType.DELIVERY_EVIDENCE
    this == RecordType.MISSION.wireValue || this == "MISSION" -> RecordType.MISSION
    this == RecordType.MISSION_EVENT.wireValue || this == "MISSION_EVENT" -> RecordType.MISSION_EVENT
    this == RecordType.BULLETIN.wireValue || this == "BULLETIN" -> RecordType.BULLETIN
    this == RecordType.COMMAND.wireValue || this == "COMMAND" -> RecordType.COMMAND
    this == RecordType.RECEIPT.wireValue || this == "RECEIPT" -> RecordType.RECEIPT
    else -> throw IllegalArgumentException("record type is not supported by core:model")
}

/**
 * Outbound conversion always uses wireValue, never the constant name or CHAT, so a record read as
 * CHAT goes back out as DIRECT_MESSAGE's wireValue; because this when is exhaustive, a new
 * RecordType fails to compile until it is listed here.
 */
private fun RecordType.toWireRecordType(): String = when (this) {
    RecordType.DIRECT_MESSAGE -> wireValue
    RecordType.CLUSTER_MESSAGE -> wireValue
    RecordType.SOS -> wireValue
    RecordType.RESOURCE -> wireValue
    RecordType.PROFILE -> wireValue
    RecordType.DELIVERY_EVIDENCE -> wireValue
    RecordType.MISSION -> wireValue
    RecordType.MISSION_EVENT -> wireValue
    RecordType.BULLETIN -> wireValue
    RecordType.COMMAND -> wireValue
    RecordType.RECEIPT -> wireValue
}

/**
 * Maps one-to-one by constant name; both this and toWireFactType are exhaustive, so a new constant
 * in either enum needs a matching branch before the code compiles.
 */
internal fun SimpleV1DeliveryFactType.toDomainFactType(): DeliveryFactType = when (this) {
    SimpleV1DeliveryFactType.RELAY_STORED -> DeliveryFactType.RELAY_STORED
    SimpleV1DeliveryFactType.DESTINATION_STORED -> DeliveryFactType.DESTINATION_STORED
    SimpleV1DeliveryFactType.READ -> DeliveryFactType.READ
    SimpleV1DeliveryFactType.SERVER_ACCEPTED -> DeliveryFactType.SERVER_ACCEPTED
    SimpleV1DeliveryFactType.MISSION_EVENT -> DeliveryFactType.MISSION_EVENT
}

private fun DeliveryFactType.toWireFactType(): SimpleV1DeliveryFactType = when (this) {
    DeliveryFactType.RELAY_STORED -> SimpleV1DeliveryFactType.RELAY_STORED
    DeliveryFactType.DESTINATION_STORED -> SimpleV1DeliveryFactType.DESTINATION_STORED
    DeliveryFactType.READ -> SimpleV1DeliveryFactType.READ
    DeliveryFactType.SERVER_ACCEPTED -> SimpleV1DeliveryFactType.SERVER_ACCEPTED
    DeliveryFactType.MISSION_EVENT -> SimpleV1DeliveryFactType.MISSION_EVENT
}

/**
 * Accepts only 1..Int.MAX_VALUE, so zero, a negative value or anything above 2147483647 throws
 * with the label in the message; otherwise toInt is lossless, so 5L gives 5.
 */
private fun Long.toIntExact(label: String): Int {
    require(this in 1..Int.MAX_VALUE.toLong()) { "$label does not fit the canonical domain range" }
    return toInt()
}
