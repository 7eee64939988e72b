/*
 * Moves data from the legacy prototype ops database into the Simple V1 operational authority, at
 * most until one run completes and is verified. readSource pages legacy rows out of the old
 * database, and transform turns them into four sorted, de-duplicated lists: records, delivery
 * facts, outbound work and mission revisions. ensureComplete begins the migration with the source
 * summary and imports each list in batches in that fixed order. It then completes the migration
 * only if the authority's imported summary equals the source summary. Rows whose codes or fields
 * fail to convert are dropped quietly, and every derived item comes only from a row whose record
 * converted.
 */
package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.GeoFix
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkState
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.data.local.SimpleV1ImportBatch
import com.alvora.c2r.data.local.SimpleV1ImportResult
import com.alvora.c2r.data.local.SimpleV1OperationalAuthority
import java.security.MessageDigest

/**
 * Holds no state, so each call rereads the legacy source from scratch.
 */
internal object SimpleV1LegacyCutover {
    /**
     * Any thrown error (a rejected batch, a summary mismatch or a readiness failure) leaves
     * completeMigration uncalled, so the next call that does not see a complete migration state
     * runs the whole cutover again.
     */
    suspend fun ensureComplete(
        context: Context,
        localNodeId: String,
        authority: SimpleV1OperationalAuthority,
    ) {
        // A null migration state counts as not complete, because the comparison is with true.
        if (authority.migrationState()?.isComplete == true) return
        val appContext = context.applicationContext
        val source = readSource(appContext, NodeId(localNodeId))
        val expected = source.summary()
        authority.beginMigration(PrototypeOpsDatabaseContract.SCHEMA_VERSION, expected)
        // Each batch carries one category, with the other three lists empty. Every category is
        // fully imported before the next one starts, and requireImported throws on the first
        // rejected batch.
        source.records.chunked(IMPORT_BATCH_SIZE).forEach { batch ->
            authority.requireImported(SimpleV1ImportBatch(batch, emptyList(), emptyList(), emptyList()))
        }
        source.deliveryFacts.chunked(IMPORT_BATCH_SIZE).forEach { batch ->
            authority.requireImported(SimpleV1ImportBatch(emptyList(), batch, emptyList(), emptyList()))
        }
        source.outboundWork.chunked(IMPORT_BATCH_SIZE).forEach { batch ->
            authority.requireImported(SimpleV1ImportBatch(emptyList(), emptyList(), batch, emptyList()))
        }
        source.missionRevisions.chunked(IMPORT_BATCH_SIZE).forEach { batch ->
            authority.requireImported(SimpleV1ImportBatch(emptyList(), emptyList(), emptyList(), batch))
        }
        // The imported dataset must match the legacy source exactly before the migration is marked complete.
        val actual = authority.importedMigrationSummary()
        check(actual == expected) { "Simple V1 cutover verification failed: source=$expected imported=$actual" }
        authority.completeMigration(actual)
        // Completion alone is not enough here: the authority must also report it is ready to run,
        // or the call throws.
        check(authority.isOperationalRuntimeReady()) { "Simple V1 authority did not become ready after verified cutover" }
    }

    /**
     * Returns an empty source when the legacy database file does not exist, so a device without
     * legacy data never opens it.
     */
    private suspend fun readSource(context: Context, localNodeId: NodeId): CutoverSource {
        if (!context.getDatabasePath(PrototypeOpsDatabaseContract.DATABASE_NAME).exists()) return CutoverSource()
        val db = openPrototypeOpsDatabase(context)
        try {
            val legacy = ArrayList<PrototypeOpsRecordEntity>()
            var after = ""
            // Page through the legacy table by record id until a short page marks the end.
            do {
                val page = db.dao().migrationRecordPage(after, LEGACY_PAGE_SIZE)
                legacy += page
                // The cap is checked after each page is added. For example, 100 full pages (50,000
                // rows) pass, and any row on a 101st page throws.
                check(legacy.size <= MAX_LEGACY_RECORDS) { "legacy cutover exceeds the bounded 50000 record limit" }
                // An empty page leaves the cursor unchanged. That is harmless, because its size of
                // 0 already ends the loop.
                after = page.lastOrNull()?.recordId ?: after
            } while (page.size == LEGACY_PAGE_SIZE)
            return transform(legacy, context, localNodeId)
        } finally {
            // Closes the database on every exit, including the row-limit failure.
            db.close()
        }
    }

    private fun transform(
        legacy: List<PrototypeOpsRecordEntity>,
        context: Context,
        localNodeId: NodeId,
    ): CutoverSource {
        // If record ids repeat, the first converted row wins. Sorting by the id string gives a
        // fixed import order.
        val records = legacy.mapNotNull { it.toSimpleV1Record(localNodeId) }.distinctBy { it.recordId }.sortedBy { it.recordId.value }
        val recordsById = records.associateBy { it.recordId.value }
        // Lookup is by the row's own id, so rows whose record failed to convert add no facts.
        // Facts from duplicate rows collapse by receipt id.
        val facts = legacy.flatMap { row ->
            recordsById[row.recordId]?.let { row.toDeliveryFacts(it, localNodeId) }.orEmpty()
        }.distinctBy { it.receiptId }.sortedBy { it.receiptId.value }
        // These record ids count as already delivered, so toOutboundWork creates no pending work
        // for them. A READ fact always comes with a DESTINATION_STORED fact for the same record,
        // so READ is not needed here.
        val factRecords = facts
            .filter { it.factType == DeliveryFactType.DESTINATION_STORED || it.factType == DeliveryFactType.SERVER_ACCEPTED }
            .mapTo(mutableSetOf()) { it.recordId }
        val work = legacy.mapNotNull { row ->
            recordsById[row.recordId]?.let { row.toOutboundWork(it, localNodeId, it.recordId in factRecords) }
        }.distinctBy { it.workId }.sortedBy { it.workId.value }
        // Every revision built here is 1, and maxBy keeps the first of equal maxima. So when
        // several rows name the same mission, the first one in record-id order wins.
        val mission = legacy.mapNotNull { row ->
            recordsById[row.recordId]?.let { row.toMissionRevision(context, it, localNodeId) }
        }.groupBy { it.missionId }
            .map { (_, events) -> events.maxBy { it.revision } }
            .sortedWith(compareBy<MissionRevision> { it.missionId.value }.thenBy { it.revision })
        return CutoverSource(records, facts, work, mission)
    }
}

/**
 * Any failure yields null: an unknown kind or direction code, a missing lastPeerNodeId, or a
 * create error. For example, an outbound TEXT row with no lastPeerNodeId throws inside
 * requireNotNull and is dropped. Inbound rows target the local node, outbound server kinds target
 * the server, and other outbound rows target the last peer.
 */
private fun PrototypeOpsRecordEntity.toSimpleV1Record(localNodeId: NodeId): SimpleV1Record? =
    runCatching {
        val kind = PrototypeRecordKind.valueOf(kindCode)
        val origin = NodeId(originNodeId)
        val direction = PrototypeRecordDirection.valueOf(directionCode)
        val destination =
            when {
                direction == PrototypeRecordDirection.INBOUND -> OperationalEndpoint.Node(localNodeId)
                kind in SERVER_KINDS -> OperationalEndpoint.Server
                else -> OperationalEndpoint.Node(NodeId(requireNotNull(lastPeerNodeId)))
            }
        val created = EpochMillis(createdAtEpochMillis)
        SimpleV1RecordCanonicalV1.create(
            RecordId(recordId),
            origin,
            destination,
            kind.toRecordType(direction),
            body.toByteArray(Charsets.UTF_8),
            created,
            EpochMillis(created.value.saturatingPlus(RECORD_TTL_MILLIS)),
            maxHops.coerceIn(1, 64),
            null
        )
    }.getOrNull()

/**
 * Only the first matching branch runs. Inbound rows whose state parses get one local storage fact.
 * Outbound DIRECT_DELIVERED or READ rows with a node destination get a storage fact issued by that
 * node, plus a READ fact for READ. Outbound SERVER_ACCEPTED rows get a server-accepted fact issued
 * locally. All other cases yield nothing.
 */
private fun PrototypeOpsRecordEntity.toDeliveryFacts(
    record: SimpleV1Record,
    localNodeId: NodeId
): List<DeliveryFact> {
    // An unparseable state yields no facts, even for inbound rows.
    val state = runCatching { PrototypeDeliveryState.valueOf(deliveryStateCode) }.getOrNull() ?: return emptyList()
    // Clamps the commit time so it is never before creation. For example, updated 900 and created
    // 1000 gives 1000.
    val committedAt = EpochMillis(updatedAtEpochMillis.coerceAtLeast(record.createdAt.value))
    val direction = runCatching { PrototypeRecordDirection.valueOf(directionCode) }.getOrNull() ?: return emptyList()
    val facts = mutableListOf<DeliveryFact>()
    if (direction == PrototypeRecordDirection.INBOUND) {
        facts +=
            DeliveryFact.create(
                DeliveryFactType.DESTINATION_STORED,
                record.recordId,
                record.contentHash,
                localNodeId,
                OperationalEndpoint.Node(record.originNodeId),
                committedAt = committedAt
            )
    } else if (state in setOf(PrototypeDeliveryState.DIRECT_DELIVERED, PrototypeDeliveryState.READ)) {
        (record.finalDestination as? OperationalEndpoint.Node)?.let { destination ->
            val destinationNodeId = destination.nodeId
            facts +=
                DeliveryFact.create(
                    DeliveryFactType.DESTINATION_STORED,
                    record.recordId,
                    record.contentHash,
                    destinationNodeId,
                    OperationalEndpoint.Node(localNodeId),
                    committedAt = committedAt
                )
            if (state == PrototypeDeliveryState.READ) {
                facts +=
                    DeliveryFact.create(
                        DeliveryFactType.READ,
                        record.recordId,
                        record.contentHash,
                        destinationNodeId,
                        OperationalEndpoint.Node(localNodeId),
                        committedAt = committedAt
                    )
            }
        }
    } else if (state == PrototypeDeliveryState.SERVER_ACCEPTED) {
        facts +=
            DeliveryFact.create(
                DeliveryFactType.SERVER_ACCEPTED,
                record.recordId,
                record.contentHash,
                localNodeId,
                OperationalEndpoint.Node(localNodeId),
                committedAt = committedAt
            )
    }
    return facts
}

/**
 * Returns null for inbound rows, for records that already have a storage or acceptance fact, for
 * an unknown kind, and for a node destination with no lastPeerNodeId.
 */
private fun PrototypeOpsRecordEntity.toOutboundWork(
    record: SimpleV1Record,
    localNodeId: NodeId,
    alreadyDelivered: Boolean
): OutboundWork? {
    val direction = runCatching { PrototypeRecordDirection.valueOf(directionCode) }.getOrNull() ?: return null
    if (direction == PrototypeRecordDirection.INBOUND || alreadyDelivered) {
        return null
    }
    val kind = runCatching { PrototypeRecordKind.valueOf(kindCode) }.getOrNull() ?: return null

    val nextHop =
        when (record.finalDestination) {
            OperationalEndpoint.Server -> OperationalEndpoint.Server
            is OperationalEndpoint.Node -> {
                val peer = NodeId(lastPeerNodeId ?: return null)
                OperationalEndpoint.Node(peer)
            }
        }

    // The receipt id of this fact, built for the final destination, is stored as the
    // acknowledgement the work waits for.
    val expectedFact =
        when (val finalDestination = record.finalDestination) {
            OperationalEndpoint.Server ->
                DeliveryFact.create(
                    factType = DeliveryFactType.SERVER_ACCEPTED,
                    recordId = record.recordId,
                    contentHash = record.contentHash,
                    issuerNodeId = localNodeId,
                    intendedRecipient = OperationalEndpoint.Node(localNodeId),
                    committedAt = record.createdAt
                )
            is OperationalEndpoint.Node ->
                DeliveryFact.create(
                    factType = DeliveryFactType.DESTINATION_STORED,
                    recordId = record.recordId,
                    contentHash = record.contentHash,
                    issuerNodeId = finalDestination.nodeId,
                    intendedRecipient = OperationalEndpoint.Node(localNodeId),
                    committedAt = record.createdAt
                )
        }
    val firstQueued = EpochMillis(createdAtEpochMillis)
    val work =
        OutboundWork.pending(
            subject = OutboundSubject.Record(record.recordId),
            expectedAcknowledgementReceiptId = expectedFact.receiptId,
            nextHop = nextHop,
            finalDestination = record.finalDestination,
            messageLayer = kind.toMessageLayer(record, nextHop),
            urgency = if (kind == PrototypeRecordKind.MISSION_ASSIGNMENT) 1 else 0,
            routeRevision = 0,
            hopCount = hopCount.coerceIn(0, 64),
            firstQueuedAt = firstQueued,
            nextEligibleAt = EpochMillis(updatedAtEpochMillis.coerceAtLeast(firstQueued.value)),
            expiresAt = record.expiresAt
        )
    val state = runCatching { PrototypeDeliveryState.valueOf(deliveryStateCode) }.getOrNull()
    // A legacy FAILED row becomes expired work. Its failure text is cut to 128 characters, and a
    // null or blank reason becomes "legacy_failed".
    return if (state == PrototypeDeliveryState.FAILED) {
        work.copy(
            state = OutboundWorkState.EXPIRED,
            lastFailureCode =
                failureReason
                    ?.take(128)
                    ?.takeUnless { it.isBlank() } ?: "legacy_failed"
        )
    } else {
        work
    }
}

private fun PrototypeOpsRecordEntity.toMissionRevision(
    context: Context,
    record: SimpleV1Record,
    localNodeId: NodeId
): MissionRevision? {
    // Only MISSION records go further, and those come from MISSION_ASSIGNMENT rows.
    if (record.recordType != RecordType.MISSION) return null
    // allowExpired lets old assignments migrate. A body that fails to parse drops the row.
    val assignment =
        PrototypeRescueMissionParser.parseEnvelope(
            serverRecordId = recordId,
            missionJson = body,
            localNodeId = localNodeId.value,
            nowEpochMillis = System.currentTimeMillis(),
            allowExpired = true
        ) ?: return null
    // The preferences hold the lifecycle of a single mission, keyed by server_record_id. Only the
    // row with that id gets the stored status, and an unknown status string maps to ASSIGNED.
    val preferences = context.getSharedPreferences(LEGACY_MISSION_PREFERENCES, Context.MODE_PRIVATE)
    val lifecycle =
        if (preferences.getString("server_record_id", "") == recordId) {
            when (preferences.getString("lifecycle_status", "assigned")) {
                "completed" -> MissionLifecycleStatus.COMPLETED
                "cancelled" -> MissionLifecycleStatus.CANCELLED
                else -> MissionLifecycleStatus.ASSIGNED
            }
        } else {
            MissionLifecycleStatus.ASSIGNED
        }
    // A missing or non-positive lifecycle_at, or one stored for another mission record, falls back
    // to the row's update time.
    val statusAt =
        preferences.getLong("lifecycle_at", 0L)
            .takeIf { it > 0L && preferences.getString("server_record_id", "") == recordId } ?: updatedAtEpochMillis
    // Built as revision 1 whatever lifecycle status it carries.
    return MissionRevision(
        missionId = MissionId(assignment.missionId),
        revision = 1,
        assignmentRecordId = record.recordId,
        helpNodeId = NodeId(assignment.victimNodeId),
        rescueNodeId = NodeId(assignment.rescuerNodeId),
        lastKnownHelpLocation =
            GeoFix(
                latitude = assignment.targetLatitude,
                longitude = assignment.targetLongitude,
                accuracyMeters = assignment.targetAccuracyMeters,
                observedAt = EpochMillis(assignment.targetFixAtEpochMillis)
            ),
        lifecycleStatus = lifecycle,
        updatedAt = EpochMillis(statusAt.coerceAtLeast(assignment.issuedAtEpochMillis))
    )
}

/**
 * Turns a Rejected result into an IllegalStateException carrying the reason code, so callers can
 * treat success as returning normally.
 */
internal suspend fun SimpleV1OperationalAuthority.requireImported(batch: SimpleV1ImportBatch) {
    when (val result = importBatch(batch)) {
        is SimpleV1ImportResult.Imported -> Unit
        is SimpleV1ImportResult.Rejected ->
            error("Simple V1 legacy import rejected: ${result.reasonCode}")
    }
}

// Writes a 4-byte big-endian length prefix followed by the UTF-8 bytes of the value.
internal fun MessageDigest.updateCanonicalField(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // For example, "ab" feeds 00 00 00 02 and then 61 62. The prefix keeps field boundaries
    // distinct, so "a"+"bc" and "ab"+"c" hash differently.
    update(
        byteArrayOf(
            (bytes.size ushr 24).toByte(),
            (bytes.size ushr 16).toByte(),
            (bytes.size ushr 8).toByte(),
            bytes.size.toByte()
        )
    )
    update(bytes)
}

/**
 * Masking with 0xff makes negative bytes print as two digits, so byte -1 becomes "ff", not a
 * sign-extended value.
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * Preferences file read only for mission lifecycle status and its timestamp.
 */
private const val LEGACY_MISSION_PREFERENCES = "alvora_c2r_rescue_mission_v1"

/**
 * Every kind maps directly except SERVER_TEXT, which becomes a bulletin when inbound and a command
 * when outbound.
 */
private fun PrototypeRecordKind.toRecordType(direction: PrototypeRecordDirection): RecordType =
    when (this) {
        PrototypeRecordKind.TEXT -> RecordType.DIRECT_MESSAGE
        PrototypeRecordKind.SERVER_TEXT ->
            if (direction == PrototypeRecordDirection.INBOUND) {
                RecordType.BULLETIN
            } else {
                RecordType.COMMAND
            }
        PrototypeRecordKind.MISSION_ASSIGNMENT -> RecordType.MISSION
        PrototypeRecordKind.MISSION_STATUS -> RecordType.MISSION_EVENT
        PrototypeRecordKind.SERVER_RECEIPT -> RecordType.RECEIPT
        PrototypeRecordKind.SOS -> RecordType.SOS
        PrototypeRecordKind.RESOURCE -> RecordType.RESOURCE
    }

/**
 * Outbound rows of these kinds get the server as final destination. MISSION_ASSIGNMENT and TEXT
 * are not in the set, so they need a peer.
 */
private val SERVER_KINDS =
    setOf(
        PrototypeRecordKind.SERVER_TEXT,
        PrototypeRecordKind.MISSION_STATUS,
        PrototypeRecordKind.SERVER_RECEIPT,
        PrototypeRecordKind.SOS,
        PrototypeRecordKind.RESOURCE
    )

/**
 * Mission assignment and status kinds are urgent control whatever their route. Otherwise
 * server-bound work is NODE_SERVER, work whose next hop is its final destination is DIRECT, and
 * the rest is PASSIVE.
 */
private fun PrototypeRecordKind.toMessageLayer(
    record: SimpleV1Record,
    nextHop: OperationalEndpoint
): MessageLayer =
    if (this == PrototypeRecordKind.MISSION_ASSIGNMENT || this == PrototypeRecordKind.MISSION_STATUS) {
        MessageLayer.URGENT_CONTROL
    } else {
        when (record.finalDestination) {
            OperationalEndpoint.Server -> MessageLayer.NODE_SERVER
            nextHop -> MessageLayer.DIRECT
            else -> MessageLayer.PASSIVE
        }
    }

/**
 * Correct only for a non-negative delta. For example, Long.MAX_VALUE - 10 plus the TTL gives
 * Long.MAX_VALUE.
 */
private fun Long.saturatingPlus(delta: Long): Long =
    if (this <= Long.MAX_VALUE - delta) this + delta else Long.MAX_VALUE

/**
 * Also sets when paging ends, because only a page shorter than this stops the loop.
 */
private const val LEGACY_PAGE_SIZE = 500

/**
 * Maximum number of items of one category in a single importBatch call.
 */
private const val IMPORT_BATCH_SIZE = 500

/**
 * 30 days, which is 2,592,000,000 ms.
 */
private const val RECORD_TTL_MILLIS = 30L * 24 * 60 * 60 * 1_000

/**
 * Upper bound on legacy rows read. Exceeding it fails the cutover instead of truncating.
 */
private const val MAX_LEGACY_RECORDS = 50_000

private const val MIGRATION_SUMMARY_CONTRACT = "alvora-c2r-simple-v1-migration-summary"
