/*
 * Defines the suspend API of the durable store for records, delivery facts, outbound work,
 * missions, migration and retention, plus a factory that opens the Room database and wraps it with
 * RoomSimpleV1OperationalAuthority. Request extension functions check commit invariants with
 * require, so the first broken rule throws IllegalArgumentException with its message. For record
 * work, they derive the exact receipt id the next hop should send back and demand that the work
 * already binds it. Shared string reason codes and size limits sit beside these, as do helpers
 * that compare fact identity and build SHA-256 hex ids and length-framed digests.
 */
package com.alvora.c2r.data.local

import android.content.Context
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OperationalMigrationState
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.OutboundWorkState
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/** Durable operational authority for records, delivery facts, outbound work and missions. */
interface SimpleV1OperationalAuthority {
    suspend fun isOperationalRuntimeReady(): Boolean

    /**
     * Takes a bare fact, while the overload below takes a request that also carries the receiving
     * node, previous hop and optional relay work checked by
     * ReceiverFactCommitRequest.requireValid.
     */
    suspend fun commitInboundFact(fact: DeliveryFact): InboundFactCommitResult
    suspend fun commitInboundFact(
        request: ReceiverFactCommitRequest,
    ): InboundFactCommitResult

    /**
     * The request shape matches what ReceiverRecordCommitRequest.isFinalDestination and
     * requireValid inspect: record, receiving and previous hop, acknowledgement recipient, relay
     * work and mission data.
     */
    suspend fun commitInboundRecord(
        request: ReceiverRecordCommitRequest,
    ): ReceiverRecordCommitResult

    /**
     * LocalFactCreateRequest.requireValid lists the rules a request must meet: the issuer is the
     * local node, and the work is PENDING and expects the fact's own receipt.
     */
    suspend fun createLocalFact(request: LocalFactCreateRequest): LocalFactCreateResult

    /**
     * LocalRecordCreateRequest.requireValid describes the accepted shape: the request must carry
     * outbound work, and mission records must carry a projection.
     */
    suspend fun createLocalRecord(request: LocalRecordCreateRequest): LocalRecordCreateResult

    suspend fun record(recordId: RecordId): SimpleV1Record?
    suspend fun deliveryState(recordId: RecordId): UserVisibleDeliveryState?
    suspend fun recentRecords(limit: Int): List<SimpleV1Record>
    suspend fun factsForRecord(
        recordId: RecordId,
        limit: Int,
    ): List<DeliveryFact>
    suspend fun deliveryFact(receiptId: ReceiptId): DeliveryFact?

    suspend fun readyOutboundWork(
        now: EpochMillis,
        limit: Int,
    ): List<OutboundWork>

    /**
     * This returns null for an unknown id, as record and deliveryFact do.
     */
    suspend fun outboundWork(workId: OutboundWorkId): OutboundWork?

    suspend fun recordOutboundAttempt(workId: OutboundWorkId): OutboundWork?

    suspend fun scheduleOutboundRetry(
        workId: OutboundWorkId,
        expectedAttemptCount: Int,
        nextEligibleAt: EpochMillis,
        failureCode: String,
    ): OutboundWork?

    suspend fun acknowledgeRecordWork(
        workId: OutboundWorkId,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult

    /**
     * The confirmation holds only a receipt id, record id and content hash, which is the shape
     * DeliveryFact.confirmation produces.
     */
    suspend fun acknowledgeFactWork(
        workId: OutboundWorkId,
        confirmation: DeliveryFactCommitConfirmation,
    ): OutboundAcknowledgementResult

    /**
     * Unlike the other work mutators, this returns a non-null OutboundWork.
     */
    suspend fun expirePendingWork(
        workId: OutboundWorkId,
        failureCode: String,
    ): OutboundWork

    /**
     * Also returns a non-null OutboundWork, matching expirePendingWork.
     */
    suspend fun cancelPendingWork(
        workId: OutboundWorkId,
        failureCode: String,
    ): OutboundWork

    /**
     * Nullable, like recordOutboundAttempt and scheduleOutboundRetry.
     */
    suspend fun rebindPendingWork(
        rebind: OutboundWorkRebind,
    ): OutboundWork?

    suspend fun currentMissionRevision(missionId: MissionId): MissionRevision?

    suspend fun currentMissionForRescue(rescueNodeId: NodeId): MissionRevision?

    suspend fun beginMigration(
        sourceSchemaVersion: Int,
        sourceSummary: MigrationDatasetSummary,
    ): OperationalMigrationState

    /**
     * Nullable, whereas beginMigration and completeMigration always return a state.
     */
    suspend fun migrationState(): OperationalMigrationState?

    suspend fun completeMigration(
        importedSummary: MigrationDatasetSummary,
    ): OperationalMigrationState

    suspend fun importedMigrationSummary(): MigrationDatasetSummary

    /**
     * Callers branch on SimpleV1ImportResult: Imported carries SimpleV1ImportCounts, and Rejected
     * carries a reason code plus a record id that may be null.
     */
    suspend fun importBatch(batch: SimpleV1ImportBatch): SimpleV1ImportResult

    /**
     * Takes three separate time cutoffs for terminal work, expired records and quarantine, plus
     * one batch size for the pass.
     */
    suspend fun runBoundedRetention(
        now: EpochMillis,
        terminalWorkBefore: EpochMillis,
        expiredRecordBefore: EpochMillis,
        quarantineBefore: EpochMillis,
        batchSize: Int,
    ): SimpleV1RetentionResult
}

/**
 * Opens the operational database and its Simple V1 authority.
 */
fun openSimpleV1OperationalStore(context: Context, clock: Clock): SimpleV1OperationalStore {
    // The same database instance goes to both the store wrapper and the authority, so both work on
    // one connection pool.
    val database = openOperationalDatabase(context)
    return SimpleV1OperationalStore(database, RoomSimpleV1OperationalAuthority(database, clock))
}

/**
 * Reason codes are compared as plain strings, so changing a value changes the code every consumer
 * sees.
 */
internal const val RETENTION_TTL_EXPIRED = "TTL_EXPIRED"
internal const val MISSION_REVISION_CONFLICT = "MISSION_REVISION_CONFLICT"
internal const val MISSION_ASSIGNMENT_MISSING = "MISSION_ASSIGNMENT_MISSING"
internal const val MISSION_ASSIGNMENT_TYPE_CONFLICT = "MISSION_ASSIGNMENT_TYPE_CONFLICT"
internal const val IMPORT_WORK_ID_CONFLICT = "IMPORT_WORK_ID_CONFLICT"
internal const val IMPORT_WORK_SUBJECT_MISSING = "IMPORT_WORK_SUBJECT_MISSING"
internal const val IMPORT_FACT_PARENT_MISSING = "IMPORT_FACT_PARENT_MISSING"
internal const val IMPORT_FACT_HASH_MISMATCH = "IMPORT_FACT_HASH_MISMATCH"
/**
 * The value has a SIMPLE_V1_ prefix that the constant name does not.
 */
internal const val CANONICAL_RECORD_HASH_MISMATCH = "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH"
internal const val RECEIPT_ID_CONFLICT = "SIMPLE_V1_RECEIPT_ID_CONFLICT"
/**
 * Numeric limits are declared here next to the reason codes. Page, retention and import sizes are
 * kept separate.
 */
internal const val MAX_PAGE_SIZE = 1_000
internal const val MAX_RETENTION_BATCH_SIZE = 256
internal const val MAX_IMPORT_BATCH_ITEMS = 500
internal const val MIGRATION_ALREADY_COMPLETE = "MIGRATION_ALREADY_COMPLETE"
internal const val MIGRATION_NOT_ACTIVE = "MIGRATION_NOT_ACTIVE"
/**
 * A fixed contract label string for migration summaries.
 */
internal const val MIGRATION_SUMMARY_CONTRACT = "alvora-c2r-simple-v1-migration-summary"
internal const val MIGRATION_CHECK_PAGE_SIZE = 256
internal const val SIMPLE_V1_QUARANTINE_METADATA = "simple_v1"

/**
 * Holds wire values rather than enum entries, so the list can be compared directly with the TEXT
 * stateCode column. PENDING is not in it.
 */
internal val TERMINAL_WORK_STATE_CODES = listOf(
    OutboundWorkState.ACKED.wireValue,
    OutboundWorkState.EXPIRED.wireValue,
    OutboundWorkState.CANCELLED.wireValue
)

/**
 * Issuer id used when deriving the receipt a server hop is expected to return.
 */
private val SIMPLE_V1_SERVER_NODE_ID = NodeId("SERVER")

/**
 * True only when the final destination is a Node with receivingNodeId. A Server destination casts
 * to null and therefore never matches a non-null receiving node.
 */
internal fun ReceiverRecordCommitRequest.isFinalDestination(): Boolean {
    val destinationNodeId =
        (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
    return destinationNodeId == receivingNodeId
}

/**
 * Checks run in order and the first failure throws. They are: origin and destination versus this
 * node, required work, mission projection presence and shape, work binding, PENDING state,
 * next-hop loop, and finally the exact expected receipt.
 */
internal fun LocalRecordCreateRequest.requireValid() {
    require(record.originNodeId == localNodeId) {
        "local record origin must match the creating node"
    }
    val localFinalDestination = record.finalDestination
    // A Server destination passes, because the cast yields null.
    require((localFinalDestination as? OperationalEndpoint.Node)?.nodeId != localNodeId) {
        "local outbound creation cannot target the creating node"
    }
    // requireNotNull also gives back the non-null work that every later check uses.
    val work = requireNotNull(outboundWork) {
        "local record creation must atomically queue outbound work"
    }
    val mustProject = record.recordType == RecordType.MISSION ||
        record.recordType == RecordType.MISSION_EVENT
    // The projection must be present exactly for MISSION and MISSION_EVENT records. A projection
    // on any other type fails here, and so does a missing one on a mission type.
    require((missionProjection != null) == mustProject) {
        "local mission records must include their durable mission projection"
    }
    // Only a MISSION record must point its assignment at itself. A MISSION_EVENT projection may
    // name a different assignment record.
    missionProjection?.let { projection ->
        if (record.recordType == RecordType.MISSION) {
            require(projection.assignmentRecordId == record.recordId) {
                "mission assignment projection must reference its local record"
            }
        }
    }
    // Work whose subject is a Fact casts to null and fails this check.
    require((work.subject as? OutboundSubject.Record)?.recordId == record.recordId) {
        "local outbound work must reference the created record"
    }
    require(work.finalDestination == record.finalDestination) {
        "local outbound work final destination must match the immutable record"
    }
    require(work.state == OutboundWorkState.PENDING) {
        "local outbound work must begin PENDING"
    }
    // A Server next hop passes, since only a Node equal to this node is refused.
    require((work.nextHop as? OperationalEndpoint.Node)?.nodeId != localNodeId) {
        "local outbound work cannot route to the creating node"
    }
    // Null for records that are not missions, so their receipt ids carry no revision. Mission
    // records get an id specific to each revision.
    val missionRevisionRef = missionProjection?.let {
        MissionRevisionRef(it.missionId, it.revision)
    }
    // The receipt the first hop is expected to issue back to this node.
    val expectedReceiptId = when (val firstHop = work.nextHop) {
        is OperationalEndpoint.Node -> DeliveryFact.deterministicReceiptId(
            if (record.finalDestination == firstHop) {
                // Example: local node A sends record R to destination C. If the next hop is C, the
                // expected receipt is DESTINATION_STORED issued by C to Node(A). If the next hop
                // is B, it is RELAY_STORED issued by B to Node(A).
                DeliveryFactType.DESTINATION_STORED
            } else {
                DeliveryFactType.RELAY_STORED
            },
            record.recordId,
            record.contentHash,
            firstHop.nodeId,
            OperationalEndpoint.Node(localNodeId),
            missionRevisionRef,
        )

        // For a Server hop, the issuer is SERVER and the recipient is the record's origin. The
        // first check forces the origin to equal localNodeId, so this also addresses the local
        // node.
        OperationalEndpoint.Server -> DeliveryFact.deterministicReceiptId(
            DeliveryFactType.SERVER_ACCEPTED,
            record.recordId,
            record.contentHash,
            SIMPLE_V1_SERVER_NODE_ID,
            OperationalEndpoint.Node(record.originNodeId),
            missionRevisionRef,
        )
    }
    // The stored expectation must equal the derived id exactly, so a later acknowledgement can be
    // matched against it.
    require(work.expectedAcknowledgementReceiptId == expectedReceiptId) {
        "local outbound work must bind the exact expected next-hop receipt"
    }
}

/**
 * Fact work is accessed directly, so unlike record creation there is no missing-work case. The
 * work must expect the fact's own receiptId as its acknowledgement, not a derived one.
 */
internal fun LocalFactCreateRequest.requireValid() {
    require(fact.issuerNodeId == localNodeId) {
        "local fact issuer must match the creating node"
    }
    require((outboundWork.subject as? OutboundSubject.Fact)?.receiptId == fact.receiptId) {
        "local fact work must reference the created fact"
    }
    require(outboundWork.expectedAcknowledgementReceiptId == fact.receiptId) {
        "local fact work must expect its exact commit confirmation"
    }
    // Compares the whole endpoint, so a Server recipient needs Server as the final destination.
    require(outboundWork.finalDestination == fact.intendedRecipient) {
        "local fact final destination must match its intended recipient"
    }
    require(outboundWork.state == OutboundWorkState.PENDING) {
        "local fact work must begin PENDING"
    }
    require((outboundWork.nextHop as? OperationalEndpoint.Node)?.nodeId != localNodeId) {
        "local fact work cannot route to the creating node"
    }
}

/**
 * Validates admission of a relayed fact. The intended recipient decides whether this node keeps
 * the fact or must forward it.
 */
internal fun ReceiverFactCommitRequest.requireValid() {
    require(receivingNodeId != previousHopNodeId) {
        "receiving node and previous hop must remain distinct"
    }
    val recipientNodeId = (fact.intendedRecipient as? OperationalEndpoint.Node)?.nodeId
    val isFinalDestination = recipientNodeId == receivingNodeId
    val work = relayWork
    // A Server intended recipient gives a null node id, so the fact is never final here and relay
    // work is required. A Node recipient equal to receivingNodeId forbids relay work.
    require((work == null) == isFinalDestination) {
        "fact relay work must exist exactly when this node is not the intended recipient"
    }
    work?.let {
        require((it.subject as? OutboundSubject.Fact)?.receiptId == fact.receiptId) {
            "fact relay work must reference the admitted fact"
        }
        // The forwarded copy is acknowledged by the fact's own receiptId, so each hop expects the
        // same confirmation id.
        require(it.expectedAcknowledgementReceiptId == fact.receiptId) {
            "fact relay work must expect the exact non-forwarded commit confirmation"
        }
        require(it.finalDestination == fact.intendedRecipient) {
            "fact relay destination must match the immutable intended recipient"
        }
        require(it.state == OutboundWorkState.PENDING) {
            "fact relay work must begin PENDING"
        }
        val nextNodeId = (it.nextHop as? OperationalEndpoint.Node)?.nodeId
        // Refuses next hops that would bounce straight back. A Server next hop casts to null and
        // passes.
        require(nextNodeId != receivingNodeId && nextNodeId != previousHopNodeId) {
            "fact relay work cannot loop to the receiver or previous hop"
        }
    }
}

/**
 * isFinalDestination comes from the caller rather than being computed here, and it decides whether
 * relay work and a final mission projection are required.
 */
internal fun ReceiverRecordCommitRequest.requireValid(
    isFinalDestination: Boolean,
) {
    require(receivingNodeId != previousHopNodeId) {
        "receiving node and previous hop must remain distinct"
    }
    // A Server acknowledgement recipient is always accepted. A Node must be exactly the previous
    // hop.
    when (val recipient = acknowledgementRecipient) {
        OperationalEndpoint.Server -> Unit
        is OperationalEndpoint.Node -> require(recipient.nodeId == previousHopNodeId) {
            "record acknowledgement must target the physical previous hop or server courier"
        }
    }
    // Equality is left-associative, so this reads (relayWork == null) == isFinalDestination: relay
    // work is required exactly when this node is not the final destination.
    require(relayWork == null == isFinalDestination) {
        "relay work must exist exactly when the receiver is not the final destination"
    }
    val mustProject = record.recordType == RecordType.MISSION ||
        record.recordType == RecordType.MISSION_EVENT
    // Mission records must carry a revision reference, and no other record type may carry one.
    require(missionRevisionRef != null == mustProject) {
        "mission records must identify their exact revision"
    }
    // A projection is optional here, but it is refused on records that are not missions.
    require(missionProjection == null || mustProject) {
        "mission projection is valid only for mission records"
    }
    // When present, the projection's missionId and revision must equal missionRevisionRef field
    // for field.
    missionProjection?.let { projection ->
        require(
            missionRevisionRef ==
                MissionRevisionRef(projection.missionId, projection.revision),
        ) {
            "mission projection must match the acknowledged revision"
        }
        if (record.recordType == RecordType.MISSION) {
            require(projection.assignmentRecordId == record.recordId) {
                "mission assignment projection must reference its assignment record"
            }
        }
    }
    // Only the final destination must hold the projection. A relay may admit a mission record
    // without one.
    require(
        !isFinalDestination || !mustProject || missionProjection != null,
    ) {
        "final mission admission must include its durable projection"
    }

    relayWork?.let { work ->
        require((work.subject as? OutboundSubject.Record)?.recordId == record.recordId) {
            "relay work must reference the admitted record"
        }
        require(work.finalDestination == record.finalDestination) {
            "relay work final destination must match the immutable record"
        }
        require(work.state == OutboundWorkState.PENDING) {
            "new relay work must begin PENDING"
        }
        require((work.nextHop as? OperationalEndpoint.Node)?.nodeId != receivingNodeId) {
            "relay work cannot route back to the receiving node"
        }
        // The receipt the next hop is expected to issue back to this receiver.
        val relayFirstHopReceiptId = when (val relayNextHop = work.nextHop) {
            is OperationalEndpoint.Node -> DeliveryFact.deterministicReceiptId(
                if (record.finalDestination == relayNextHop) {
                    DeliveryFactType.DESTINATION_STORED
                } else {
                    DeliveryFactType.RELAY_STORED
                },
                record.recordId,
                record.contentHash,
                relayNextHop.nodeId,
                OperationalEndpoint.Node(receivingNodeId),
                missionRevisionRef,
            )

            // The Server case still addresses the record's origin node, so a server-bound relay
            // expects the same receipt id that the origin would expect for a direct upload.
            OperationalEndpoint.Server -> DeliveryFact.deterministicReceiptId(
                DeliveryFactType.SERVER_ACCEPTED,
                record.recordId,
                record.contentHash,
                SIMPLE_V1_SERVER_NODE_ID,
                OperationalEndpoint.Node(record.originNodeId),
                missionRevisionRef,
            )
        }
        require(work.expectedAcknowledgementReceiptId == relayFirstHopReceiptId) {
            "relay work must bind the exact expected next-hop receipt"
        }
    }
}

/**
 * Keeps only the receipt id, record id and content hash. Fact type, issuer, recipient and mission
 * revision are dropped.
 */
internal fun DeliveryFact.confirmation(): DeliveryFactCommitConfirmation =
    DeliveryFactCommitConfirmation(
        receiptId = receiptId,
        recordId = recordId,
        contentHash = contentHash,
    )

/**
 * Compares exactly these seven fields. Any other DeliveryFact property is ignored, so two facts
 * that differ only elsewhere count as the same identity.
 */
internal fun DeliveryFact.hasSameIdentityAs(other: DeliveryFact): Boolean =
    receiptId == other.receiptId && factType == other.factType &&
        recordId == other.recordId && contentHash == other.contentHash &&
        issuerNodeId == other.issuerNodeId &&
        intendedRecipient == other.intendedRecipient &&
        missionRevision == other.missionRevision

internal fun rejected(
    workId: OutboundWorkId,
    reason: OutboundAcknowledgementRejection,
): OutboundAcknowledgementResult =
    OutboundAcknowledgementResult.Rejected(workId, reason)

/**
 * Derives a repeatable id, so the same record, hashes and reason always give the same quarantine
 * id.
 */
internal fun deterministicQuarantineId(
    recordId: String,
    acceptedHash: String?,
    observedHash: String,
    reasonCode: String,
): String {
    // A null accepted hash is joined as an empty field between the separators.
    val canonical = listOf(recordId, acceptedHash.orEmpty(), observedHash, reasonCode)
        .joinToString(separator = "|")
    // SHA-256 over the UTF-8 bytes always yields 32 bytes.
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(StandardCharsets.UTF_8))
    // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff" and not
    // "ffffffff". The result is the 10-character prefix plus 64 lowercase hex characters, 74
    // characters in all.
    return "simple-v1-${digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }}"
}

/**
 * Example: fields "ab","c" and "a","bc" both concatenate to "abc". Framed, they become 00000002 61
 * 62 00000001 63 and 00000001 61 00000002 62 63, which differ.
 */
internal fun MessageDigest.updateCanonicalField(value: String) {
    // The prefix counts UTF-8 bytes, not characters, so "é" is framed with length 2.
    val encoded = value.toByteArray(StandardCharsets.UTF_8)
    // Length-prefix each field (4 bytes, big-endian) so adjacent fields cannot collide.
    update(
        byteArrayOf(
            (encoded.size ushr 24).toByte(),
            (encoded.size ushr 16).toByte(),
            (encoded.size ushr 8).toByte(),
            encoded.size.toByte(),
        ),
    )
    // This only feeds the digest. The caller must still call digest() once all fields have been
    // added.
    update(encoded)
}
