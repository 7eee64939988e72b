/*
 * Stores mesh message records, their delivery events, field-test evidence and gateway batches
 * through one Room dao, and pushes derived counts into the shared PrototypeMeshState after
 * changes. Each record-changing method writes the record row and its delivery event together
 * inside database.withTransaction, then calls publishUiState so the summary counters reflect what
 * was committed. The next delivery state is picked here from the record's kind, direction and
 * current state, moving records through states such as QUEUED, SENT_TO_PEER, RETRY_PENDING,
 * FAILED, RELAY_PENDING, FORWARDED, DIRECT_DELIVERED, READ and SERVER_ACCEPTED. Field-test methods
 * write events under deterministic ids and publish live progress behind a mutex, so a finished
 * session is not shown as active again. The injected clock gives the update timestamps and the
 * time part of generated ids.
 */
package com.alvora.c2r.platform

import androidx.room.withTransaction
import com.alvora.c2r.runtime.PrototypeDirectMessageFrame
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The repository owns the database handle: close() closes it, so no method should be called after
 * close. The clock parameter can be replaced so that timestamps and generated ids follow a fixed
 * time.
 */
internal class PrototypeOpsRepository(
    private val database: PrototypeOpsDatabase,
    private val localNodeId: String,
    localLabel: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    private val dao = database.dao()
    /**
     * Volatile makes a label written by updateLocalLabel on one thread visible to coroutines on
     * other threads that stamp new records with it.
     */
    @Volatile
    private var localLabel: String = localLabel

    /**
     * Taken by the evidence writes' and the finish's progress publishes, so each publish reads the
     * stored counts and the snapshot after the one before it has landed.
     */
    private val fieldTestProgressLock = Mutex()

    /**
     * These limits cut diagnostics to 160 characters, labels to 48 characters and a default
     * gateway batch to 64 records. SERVER_NODE_ID is stored as the origin and peer of records
     * exchanged with the server rather than with a mesh peer.
     */
    private companion object {
        const val MAX_SEND_ATTEMPTS = 3
        const val MAX_VISIBLE_RECORDS = 30
        const val MAX_DIAGNOSTIC_LENGTH = 160
        const val MAX_LOCAL_LABEL_LENGTH = 48
        const val MAX_GATEWAY_BATCH_RECORDS = 64
        const val SERVER_LABEL = "Command Center"
        const val SERVER_NODE_ID = "SERVER"

        // Bounds the accepted probe sequence numbers to 1..100 and sets how many server ACK events
        // recordServerAckSet writes for one session.
        const val FIELD_TEST_PROBE_COUNT = 100
        const val FIELD_TEST_SEND_ATTEMPT = "SEND_ATTEMPT"
        const val FIELD_TEST_RECEIVE = "RECEIVE"
        const val FIELD_TEST_ACK_SENT_TO_ORIGIN = "ACK_SENT_TO_ORIGIN"
        const val FIELD_TEST_DESTINATION_ACK_RECEIVED = "DESTINATION_ACK_RECEIVED"
        const val FIELD_TEST_TRANSIT_ACK_RECEIVED = "TRANSIT_ACK_RECEIVED"
        const val FIELD_TEST_FORWARD_SENT = "FORWARD_SENT"
        const val FIELD_TEST_FORWARD_ACK_RECEIVED = "FORWARD_ACK_RECEIVED"
        const val FIELD_TEST_SERVER_ACK_RECEIVED = "SERVER_ACK_RECEIVED"
        const val FIELD_TEST_SEND_FAILED = "SEND_FAILED"
        const val FIELD_TEST_TIMEOUT = "TIMEOUT"
        const val FIELD_TEST_SERVER_ACK_TIMEOUT = "SERVER_ACK_TIMEOUT"
        const val FIELD_TEST_SERVER_UPLOAD_FAILED = "SERVER_UPLOAD_FAILED"

        // recordFieldTestEvidence rejects any type outside this set, and finishFieldTestSession
        // writes an outcome only when a session already holds an event from it. MANUAL_CHECKPOINT
        // and SESSION_OUTCOME are not members, so those events cannot make a session count as
        // measured.
        val FIELD_TEST_MEASURED_EVENT_TYPES: Set<String> = setOf(
            FIELD_TEST_SEND_ATTEMPT,
            FIELD_TEST_RECEIVE,
            FIELD_TEST_ACK_SENT_TO_ORIGIN,
            FIELD_TEST_DESTINATION_ACK_RECEIVED,
            FIELD_TEST_TRANSIT_ACK_RECEIVED,
            FIELD_TEST_FORWARD_SENT,
            FIELD_TEST_FORWARD_ACK_RECEIVED,
            FIELD_TEST_SERVER_ACK_RECEIVED,
            FIELD_TEST_SEND_FAILED,
            FIELD_TEST_TIMEOUT,
            FIELD_TEST_SERVER_ACK_TIMEOUT,
            FIELD_TEST_SERVER_UPLOAD_FAILED,
        )
    }

    /** Updates the sender label stamped on locally created records; blank input keeps the current label. */
    fun updateLocalLabel(value: String) {
        val trimmed = value.trim()
        // Example: "  Alpha  " becomes "Alpha", "   " keeps the current label, and a 60-character
        // name keeps its first 48 characters. A kept label is cut again too, which leaves it
        // unchanged because it was already stored within the limit.
        localLabel = (trimmed.ifBlank { localLabel }).take(MAX_LOCAL_LABEL_LENGTH)
    }

    /** Publishes the current UI state. */
    suspend fun refreshState() {
        publishUiState()
    }

    /** Returns a version string built from the record count and the latest record creation time. */
    suspend fun inventoryVersion(): String {
        // The version moves when a record is added or a newer creation time appears; for example
        // 12 records with latest creation 5000 give "12-5000". A state change on an existing
        // record leaves both parts as they were.
        val count = dao.countRecords()
        val latest = dao.latestRecordCreatedAtEpochMillis()
        return "$count-$latest"
    }

    /** Validates and queues a local report, then publishes the UI state. */
    suspend fun createLocalRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: String? = null,
    ): PrototypeOpsRecordEntity {
        // Validation runs on the normalized body, so a body of only spaces and line breaks is
        // rejected as empty. Since \r, \n and \t have already become spaces, the control-character
        // check catches other control characters only.
        val cleanBody = body.normalizedPrototypeBody()
        require(cleanBody.isNotBlank()) { "${kind.name.lowercase()} report is empty" }
        require(cleanBody.none(Char::isISOControl)) { "${kind.name.lowercase()} report contains control characters" }
        // Direct kinds need a peer because the target is stored as lastPeerNodeId; other kinds may
        // leave it null.
        if (kind == PrototypeRecordKind.TEXT || kind == PrototypeRecordKind.MISSION_STATUS) {
            require(!targetPeerNodeId.isNullOrBlank()) { "${kind.name.lowercase()} requires a target peer" }
        }
        // SERVER_RECEIPT records are built by createServerReceipt, which first checks that the
        // acknowledged record is a server chat.
        require(kind != PrototypeRecordKind.SERVER_RECEIPT) {
            "server receipts can only be created from a verified server acknowledgement"
        }

        // One timestamp is used for creation, update and the queued event, while newId reads the
        // clock again for the time part of the id.
        val now = clock()
        // The unnamed flag after deliveryStateCode is false only for TEXT and MISSION_STATUS, the
        // kinds that require a target peer.
        val record = PrototypeOpsRecordEntity(
            recordId = newId(kind.name.lowercase()),
            kindCode = kind.name,
            originNodeId = localNodeId,
            authorLabel = localLabel,
            body = cleanBody,
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now,
            0,
            4,
            "OUTBOUND",
            deliveryStateCode = "QUEUED",
            kind !in setOf(
                PrototypeRecordKind.TEXT,
                PrototypeRecordKind.MISSION_STATUS,
            ),
            gatewayEligible = kind in setOf(
                PrototypeRecordKind.SERVER_TEXT,
                PrototypeRecordKind.SOS,
                PrototypeRecordKind.RESOURCE,
            ),
            lastPeerNodeId = targetPeerNodeId,
            0,
            null,
        )
        // The record and its LOCAL_QUEUED event commit together: if either insert throws, neither
        // row is kept and publishUiState is not reached.
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "LOCAL_QUEUED",
                    peerNodeId = null,
                    detail = "${kind.name.lowercase()} queued locally",
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
        return record
    }

    suspend fun serverChatUploadCandidates(limit: Int): List<PrototypeOpsRecordEntity> =
        dao.serverChatUploadCandidates(limit)

    suspend fun serverInboundReceiptCandidates(limit: Int): List<PrototypeOpsRecordEntity> =
        dao.serverInboundReceiptCandidates(limit)

    /**
     * Stores a server mission assignment as a queued outbound record for direct delivery
     * to the assigned rescuer. Returns null when the record already exists or was not inserted.
     */
    suspend fun recordServerMissionForDirectDelivery(
        assignment: PrototypeServerMissionAssignment,
    ): PrototypeOpsRecordEntity? {
        // The lookup skips building a record for a known id. The -1 check inside the transaction
        // also catches an insert that Room did not add, so a repeated assignment returns null,
        // writes no second event and publishes nothing.
        if (dao.getRecord(assignment.serverRecordId) != null) return null
        val now = clock()
        // Creation time comes from the server's issue time, update time from the local clock. The
        // rescuer id stored as lastPeerNodeId is what recordReceipt and
        // validatesMissionStatusReceipt later compare against, so receipts for this mission are
        // accepted from that peer only.
        val record = PrototypeOpsRecordEntity(
            recordId = assignment.serverRecordId,
            kindCode = "MISSION_ASSIGNMENT",
            originNodeId = localNodeId,
            authorLabel = SERVER_LABEL,
            body = assignment.missionEnvelopeJson,
            createdAtEpochMillis = assignment.issuedAtEpochMillis,
            updatedAtEpochMillis = now,
            0,
            0,
            directionCode = "OUTBOUND",
            deliveryStateCode = "QUEUED",
            relayEligible = false,
            gatewayEligible = false,
            lastPeerNodeId = assignment.rescuerNodeId,
            0,
            failureReason = null,
        )
        val inserted = database.withTransaction {
            // Returning false from the lambda ends the transaction without the event row; the
            // caller then returns null before publishing.
            if (dao.insertRecord(record) == -1L) return@withTransaction false
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "MISSION_DIRECT_QUEUED",
                    peerNodeId = assignment.rescuerNodeId,
                    detail = "server mission queued for direct rescue peer",
                    atEpochMillis = now,
                ),
            )
            true
        }
        if (!inserted) return null
        publishUiState()
        return record
    }

    /**
     * Stores a plain server-to-rescuer text as a local inbound record.
     * `SERVER` is used as both sender and destination node id.
     */
    suspend fun recordServerInbound(
        message: PrototypeServerInboundMessage,
    ): PrototypeOpsRecordEntity? {
        // Same duplicate handling as mission delivery: a known id or an insert Room reports as -1
        // gives null with no event and no publish.
        if (dao.getRecord(message.recordId) != null) return null
        val now = clock()
        // A blank title falls back to SERVER_LABEL. The RECEIVED state is what
        // markServerInboundReceiptSubmitted checks before moving the record to DIRECT_DELIVERED.
        val record = PrototypeOpsRecordEntity(
            recordId = message.recordId,
            kindCode = "SERVER_TEXT",
            originNodeId = SERVER_NODE_ID,
            authorLabel = message.title.ifBlank { SERVER_LABEL },
            body = message.body,
            createdAtEpochMillis = message.createdAtEpochMillis,
            updatedAtEpochMillis = now,
            0,
            4,
            directionCode = "INBOUND",
            deliveryStateCode = "RECEIVED",
            relayEligible = false,
            gatewayEligible = false,
            lastPeerNodeId = SERVER_NODE_ID,
            0,
            failureReason = null,
        )
        val inserted = database.withTransaction {
            if (dao.insertRecord(record) == -1L) return@withTransaction false
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = record.recordId,
                    eventType = "SERVER_CHAT_RECEIVED",
                    peerNodeId = SERVER_NODE_ID,
                    detail = "server chat stored locally",
                    atEpochMillis = now,
                ),
            )
            true
        }
        if (!inserted) return null
        publishUiState()
        return record
    }

    /**
     * Marks the receipt of an inbound server text as submitted.
     * Records that are missing or are not inbound server texts are left unchanged.
     */
    suspend fun markServerInboundReceiptSubmitted(recordId: String) {
        val record = dao.getRecord(recordId) ?: return
        // Both checks run before the clock is read, so a rejected id causes no write and no
        // publish.
        if (record.kindCode != "SERVER_TEXT" || record.directionCode != "INBOUND") return
        val now = clock()
        // The helper opens no transaction of its own; calling it here keeps its state update and
        // event in one commit.
        database.withTransaction {
            markServerInboundReceiptSubmittedTransaction(
                record = record,
                recordId = recordId,
                now = now,
            )
        }
        publishUiState()
    }

    // Only server chat records are moved to SERVER_ACCEPTED; anything else is ignored.
    suspend fun markServerAccepted(recordId: String, gatewayNodeId: String, syncReceiptId: String) {
        val record = dao.getRecord(recordId) ?: return
        if (record.kindCode != "SERVER_TEXT") return
        val now = clock()
        database.withTransaction {
            // The gateway node becomes the record's last peer and the failure reason is cleared to
            // null.
            dao.updateRecordState(recordId, "SERVER_ACCEPTED", now, gatewayNodeId, null)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId,
                    "SERVER_ACCEPTED",
                    gatewayNodeId,
                    "server ACK " + syncReceiptId.takeLast(24),
                    now
                )
            )
        }
        publishUiState()
    }

    // The failure reason is cut to 160 characters for both the record and its event.
    suspend fun markServerUploadRetry(recordId: String, gatewayNodeId: String, reason: String) {
        val record = dao.getRecord(recordId) ?: return
        if (record.kindCode != "SERVER_TEXT") return
        val now = clock()
        database.withTransaction {
            // Unlike markSendFailed, this path sets RETRY_PENDING whatever the earlier attempt
            // count was.
            dao.updateRecordFailure(recordId, "RETRY_PENDING", now, gatewayNodeId, reason.take(MAX_DIAGNOSTIC_LENGTH))
            dao.insertDeliveryEvent(
                deliveryEvent(recordId, "SERVER_UPLOAD_RETRY", gatewayNodeId, reason.take(MAX_DIAGNOSTIC_LENGTH), now)
            )
        }
        publishUiState()
    }

    // Queues an outbound receipt record that carries the accepted chat record's id back over the mesh.
    suspend fun createServerReceipt(acceptedRecordId: String): PrototypeOpsRecordEntity {
        // A missing record throws IllegalStateException through error(), while a wrong kind throws
        // IllegalArgumentException through require.
        val accepted = dao.getRecord(acceptedRecordId)
            ?: error("accepted server chat record is unavailable")
        require(accepted.kindCode == "SERVER_TEXT") { "server receipt target must be server chat" }
        val now = clock()
        // The body carries the accepted record's id; recordInbound on the receiving node reads
        // frame.body as that id to find its own outbound server chat. The receipt is
        // relay-eligible, not gateway-eligible and has no target peer.
        val record = PrototypeOpsRecordEntity(
            newId("server-receipt"),
            "SERVER_RECEIPT",
            localNodeId,
            localLabel,
            acceptedRecordId,
            now,
            now,
            0,
            4,
            "OUTBOUND",
            "QUEUED",
            true,
            false,
            null,
            0,
            null
        )
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    record.recordId,
                    "SERVER_RECEIPT_QUEUED",
                    null,
                    "verified server ACK queued for mesh return",
                    now
                )
            )
        }
        publishUiState()
        return record
    }

    /**
     * Records whose kind cannot be turned into a frame are dropped by mapNotNull, so the list can
     * be shorter than limit even when the dao returned limit rows.
     */
    suspend fun pendingFramesForFlush(limit: Int): List<PrototypeQueuedFrame> =
        dao.pendingMeshFrames(limit).mapNotNull { record ->
            record.toFrame()?.let { frame -> PrototypeQueuedFrame(record, frame) }
        }

    suspend fun markSentToPeer(recordId: String, peerNodeId: String?, socketCount: Int) {
        val now = clock()
        val existing = dao.getRecord(recordId) ?: return
        // A record that was waiting for relay counts as forwarded once a peer takes it.
        val nextState = if (existing.deliveryStateCode == "RELAY_PENDING") {
            PrototypeDeliveryState.FORWARDED
        } else {
            PrototypeDeliveryState.SENT_TO_PEER
        }
        database.withTransaction {
            dao.updateRecordState(
                recordId,
                nextState.name,
                now,
                peerNodeId,
                null,
            )
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = if (nextState == PrototypeDeliveryState.FORWARDED) "FORWARDED" else "NEXT_HOP_CUSTODY",
                    peerNodeId = peerNodeId,
                    detail = "sent to ${socketCount} socket(s)",
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
    }

    suspend fun markSendFailed(recordId: String, peerNodeId: String?, reason: String) {
        val now = clock()
        val existing = dao.getRecord(recordId) ?: return
        // The count comes from the stored attemptCount: 0 becomes 1 and gives RETRY_PENDING, 2
        // becomes 3 and gives FAILED. The event type is the chosen state's name.
        val attempts = existing.attemptCount + 1
        // After the third failed attempt the record is given up on.
        val nextState = if (attempts >= MAX_SEND_ATTEMPTS) PrototypeDeliveryState.FAILED else PrototypeDeliveryState.RETRY_PENDING
        database.withTransaction {
            dao.updateRecordFailure(recordId, nextState.name, now, peerNodeId, reason.take(MAX_DIAGNOSTIC_LENGTH))
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = nextState.name,
                    peerNodeId = peerNodeId,
                    detail = reason.take(MAX_DIAGNOSTIC_LENGTH),
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
    }

    suspend fun recordInbound(frame: PrototypeDirectMessageFrame): PrototypeInboundRecordResult {
        // The checks run in this order: frames sent by this node, frame types that map to no
        // record kind, then ids already stored. A copy arriving again over another path is
        // reported as Duplicate and not stored twice.
        if (frame.senderNodeId == localNodeId) return PrototypeInboundRecordResult.Ignored("self frame ignored")
        val recordKind = frame.type.toRecordKind() ?: return PrototypeInboundRecordResult.Ignored("frame type is not a record")
        val existing = dao.getRecord(frame.messageId)
        if (existing != null) return PrototypeInboundRecordResult.Duplicate(frame.messageId)

        // A server receipt acknowledges one of our own outbound server texts: mark that record accepted instead of storing the receipt.
        if (recordKind == PrototypeRecordKind.SERVER_RECEIPT) {
            // If the referenced record is missing or is not this node's outbound server chat,
            // execution falls through and the receipt is stored as an ordinary inbound record.
            // Since SERVER_RECEIPT is not in the excluded set below, it is then relayed while its
            // hop count is under 4.
            val original = dao.getRecord(frame.body)
            if (original != null && original.kindCode == "SERVER_TEXT" && original.originNodeId == localNodeId && original.directionCode == "OUTBOUND") {
                // The receipt frame's message id is passed as the sync receipt id.
                // markServerAccepted publishes state itself, and the Stored result carries the
                // copy of the original read before that update.
                markServerAccepted(original.recordId, frame.senderNodeId, frame.messageId)
                return PrototypeInboundRecordResult.Stored(original, shouldRelay = false)
            }
        }

        val now = clock()
        // Example: an SOS frame at hop 2 is forwarded and stored at hop 3 as RELAY_PENDING; at hop
        // 4 it is stored as RECEIVED. TEXT, MISSION_ASSIGNMENT and MISSION_STATUS frames are
        // stored as RECEIVED at any hop.
        val shouldForward = recordKind !in setOf(PrototypeRecordKind.TEXT, PrototypeRecordKind.MISSION_ASSIGNMENT, PrototypeRecordKind.MISSION_STATUS) && frame.hopCount < 4
        // The stored hop count is the incremented one, so a frame later built from this record by
        // toFrame carries hop + 1.
        val relayHop = if (shouldForward && frame.hopCount < 4) frame.hopCount + 1 else frame.hopCount
        val record = PrototypeOpsRecordEntity(
            recordId = frame.messageId,
            kindCode = recordKind.name,
            originNodeId = frame.senderNodeId,
            authorLabel = frame.senderLabel.ifBlank { frame.senderNodeId.takeLast(8) },
            body = frame.body,
            createdAtEpochMillis = frame.sentAtEpochMillis,
            updatedAtEpochMillis = now,
            hopCount = relayHop,
            maxHops = 4,
            directionCode = "INBOUND",
            deliveryStateCode = if (shouldForward) "RELAY_PENDING" else "RECEIVED",
            relayEligible = shouldForward,
            gatewayEligible = recordKind in setOf(PrototypeRecordKind.SERVER_TEXT, PrototypeRecordKind.SOS, PrototypeRecordKind.RESOURCE),
            lastPeerNodeId = frame.senderNodeId,
            attemptCount = 0,
            failureReason = null,
        )
        // Each stored inbound record gets a DESTINATION_RECEIVED event; a forwarded one also gets
        // a RELAY_PENDING event such as "relay hop 3/4".
        database.withTransaction {
            dao.insertRecord(record)
            dao.insertDeliveryEvent(deliveryEvent(record.recordId, "DESTINATION_RECEIVED", frame.senderNodeId, "${recordKind.name.lowercase()} received", now))
            if (shouldForward) dao.insertDeliveryEvent(deliveryEvent(record.recordId, "RELAY_PENDING", null, "relay hop $relayHop/4", now))
        }
        publishUiState()
        return PrototypeInboundRecordResult.Stored(record, shouldRelay = shouldForward)
    }

    suspend fun recordReceipt(recordId: String, peerNodeId: String): PrototypeOpsRecordEntity? {
        val now = clock()
        val record = dao.getRecord(recordId) ?: return null
        // Mission assignments accept a receipt from the peer they were queued for only; any other
        // kind accepts a receipt from any peer. The returned entity is the copy read before the
        // update, so it still shows the earlier state.
        if (record.kindCode == "MISSION_ASSIGNMENT" && record.lastPeerNodeId != peerNodeId) return null
        database.withTransaction {
            dao.updateRecordState(recordId, "DIRECT_DELIVERED", now, peerNodeId, null)
            dao.insertDeliveryEvent(deliveryEvent(recordId, "DESTINATION_RECEIPT", peerNodeId, "receipt returned over direct socket", now))
        }
        publishUiState()
        return record
    }

    // A terminal receipt counts only if it comes from the node the mission was sent to
    // and refers to the exact mission body that was sent.
    suspend fun validatesMissionStatusReceipt(receipt: PrototypeMissionDeliveryReceipt, senderNodeId: String): Boolean {
        // This check reads but writes nothing. The stored mission body is hashed again with
        // SHA-256 and compared with the receipt's value, so any difference between the body sent
        // and the body reported makes the receipt invalid.
        if (
            receipt.deliveredByNodeId != senderNodeId ||
            receipt.receiptType !in MISSION_TERMINAL_RECEIPT_TYPES
        ) {
            return false
        }
        val assignment = dao.getRecord(receipt.serverRecordId) ?: return false
        return assignment.kindCode == "MISSION_ASSIGNMENT" &&
            assignment.directionCode == "OUTBOUND" &&
            assignment.lastPeerNodeId == senderNodeId &&
            PrototypeGatewayPayloadBuilder.sha256Hex(assignment.body) == receipt.missionBodySha256
    }

    suspend fun recordReadReceipt(recordId: String, peerNodeId: String?) {
        val now = clock()
        val record = dao.getRecord(recordId) ?: return
        // Inbound records are left untouched. Outbound ones move to READ whatever state they had
        // before.
        if (record.directionCode != "OUTBOUND") return
        database.withTransaction {
            // A null peer keeps the record's last peer, while the event stores the null as given.
            dao.updateRecordState(recordId, "READ", now, peerNodeId ?: record.lastPeerNodeId, null)
            dao.insertDeliveryEvent(
                deliveryEvent(
                    recordId = recordId,
                    eventType = "DESTINATION_READ",
                    peerNodeId = peerNodeId,
                    detail = "read receipt returned over direct socket",
                    atEpochMillis = now,
                ),
            )
        }
        publishUiState()
    }

    suspend fun markInboundTextRead(peerNodeId: String): List<String> {
        val unreadIds = dao.unreadInboundTextRecordIds(peerNodeId)
        // When nothing is unread the method returns early without a transaction or publish;
        // otherwise one LOCAL_READ event is written per id and the marked ids are returned.
        if (unreadIds.isEmpty()) return emptyList()
        val now = clock()
        database.withTransaction {
            dao.markRecordsRead(unreadIds, now)
            unreadIds.forEach { recordId ->
                dao.insertDeliveryEvent(
                    deliveryEvent(
                        recordId = recordId,
                        eventType = "LOCAL_READ",
                        peerNodeId = peerNodeId,
                        detail = "thread opened locally",
                        atEpochMillis = now,
                    ),
                )
            }
        }
        publishUiState()
        return unreadIds
    }

    suspend fun recordFieldCheckpoint(summary: String) {
        val now = clock()
        database.withTransaction {
            // The checkpoint has no session record id and gets a random event id, so repeated
            // checkpoints with the same text are stored as separate events.
            dao.insertFieldTestEvent(
                fieldTestEvent(
                    eventType = "MANUAL_CHECKPOINT",
                    summary = summary.trim().ifBlank { "manual field-test checkpoint" }.take(MAX_DIAGNOSTIC_LENGTH),
                    recordId = null,
                    atEpochMillis = now,
                )
            )
        }
        publishUiState()
    }

    suspend fun beginFieldTestSession(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
    ) {
        // Show the session as live with a "starting" stage; nothing is persisted here.
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                sessionId = sessionId,
                path = cleanFieldTestPath(path),
                targetPeerNodeId = targetPeerNodeId,
                localRole = cleanFieldTestRole(localRole),
                active = true,
                stage = "starting",
                status = "starting",
                updatedAtEpochMillis = clock(),
            )
        )
    }

    suspend fun recordFieldTestEvidence(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
        eventType: String,
        sequence: Int,
        detail: String?,
        stage: String,
    ) {
        // A sequence outside 1..100 throws IllegalArgumentException before anything is written.
        require(sequence in 1..FIELD_TEST_PROBE_COUNT) { "field-test sequence must be in 1..100" }
        // Locale.ROOT keeps the upper-casing independent of the device locale, so " receive "
        // becomes "RECEIVE" and matches the set.
        val cleanType = eventType.trim().uppercase(Locale.ROOT)
        require(cleanType in FIELD_TEST_MEASURED_EVENT_TYPES) {
            "unsupported measured field-test event"
        }
        val now = clock()
        // The same session, type and sequence always give the same id here, so a probe reported
        // twice maps to one id instead of a fresh random one.
        val eventId = deterministicFieldTestEventId(sessionId, cleanType, sequence)
        val summary = buildFieldTestSummary(
            path,
            localRole,
            sequence,
            targetPeerNodeId,
            detail.orEmpty(),
        )
        // The insert runs before the lock is taken, so the counts read by publishFieldTestProgress
        // already include this event.
        dao.insertFieldTestEvent(
            fieldTestEvent(
                eventType = cleanType,
                summary = summary,
                recordId = sessionId,
                atEpochMillis = now,
                eventId = eventId,
            )
        )
        // Refresh the live progress snapshot for this session, unless the session has already
        // finished: a second session of the same quantum that ends later must not make it active again.
        fieldTestProgressLock.withLock {
            val finished = PrototypeMeshState.snapshot.value.fieldTest.let { it.sessionId == sessionId && !it.active }
            // The stage string is also used as the status, and the snapshot is stamped with the
            // same time as the stored event.
            if (!finished) publishFieldTestProgress(
                sessionId = sessionId,
                path = path,
                targetPeerNodeId = targetPeerNodeId,
                localRole = localRole,
                active = true,
                stage = stage,
                status = stage,
                atEpochMillis = now,
            )
        }
        publishUiState()
    }

    suspend fun recordServerAckSet(sessionId: String, path: String, targetPeerNodeId: String, localRole: String, detail: String) {
        // All 100 events share one timestamp and one detail and differ by sequence; because their
        // ids are deterministic, a second call yields the same 100 ids.
        val now = clock()
        database.withTransaction {
            // Sequences run 1..100 because count is index + 1, matching the range
            // recordFieldTestEvidence accepts.
            repeat(FIELD_TEST_PROBE_COUNT) { index ->
                val count = index + 1
                dao.insertFieldTestEvent(
                    fieldTestEvent(
                        eventType = FIELD_TEST_SERVER_ACK_RECEIVED,
                        summary = buildFieldTestSummary(path, localRole, count, targetPeerNodeId, detail),
                        recordId = sessionId,
                        atEpochMillis = now,
                        eventId = deterministicFieldTestEventId(sessionId, FIELD_TEST_SERVER_ACK_RECEIVED, count),
                    ),
                )
            }
        }
        // Progress is published only after the transaction has committed, and not for a session
        // that has already finished.
        fieldTestProgressLock.withLock {
            val finished = PrototypeMeshState.snapshot.value.fieldTest.let { it.sessionId == sessionId && !it.active }
            if (!finished) publishFieldTestProgress(sessionId, path, targetPeerNodeId, localRole, true, "server_ack_complete", "server ACK received", now)
        }
        publishUiState()
    }

    suspend fun finishFieldTestSession(sessionId: String, path: String, targetPeerNodeId: String, localRole: String, status: String) {
        // Events are read before the outcome is added, so the outcome itself never decides whether
        // a session counts as measured.
        val current = dao.fieldTestEventsForSession(sessionId)
        val now = clock()
        // An outcome is only stored for sessions that produced measured events.
        val hasMeasuredEvents = current.any { it.eventTypeCode in FIELD_TEST_MEASURED_EVENT_TYPES }
        if (hasMeasuredEvents) {
            // The outcome id depends on session and status, so finishing twice with the same
            // status maps to one id, while a different status gives another.
            dao.insertFieldTestEvent(
                fieldTestEvent(
                    eventType = "SESSION_OUTCOME",
                    summary = status.trim().ifBlank { "incomplete" }.take(MAX_DIAGNOSTIC_LENGTH),
                    recordId = sessionId,
                    atEpochMillis = now,
                    eventId = deterministicFieldTestOutcomeId(sessionId, status),
                ),
            )
        }
        fieldTestProgressLock.withLock {
            // This publish sets active to false without the finished check, and that inactive
            // snapshot for this session id is what later evidence and ACK writes test for before
            // they publish. A blank status becomes "incomplete" here and in the stored summary.
            publishFieldTestProgress(sessionId, path, targetPeerNodeId, localRole, false, "idle", status.trim().ifBlank { "incomplete" }, now)
        }
        publishUiState()
    }

    suspend fun rejectFieldTestStart(path: String, targetPeerNodeId: String, reason: String) {
        // No lock is taken and no session id or role is passed, so those fields keep the
        // snapshot's defaults; the reason is cut to 160 characters.
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                path = cleanFieldTestPath(path),
                targetPeerNodeId = targetPeerNodeId,
                active = false,
                stage = "idle",
                status = reason.take(MAX_DIAGNOSTIC_LENGTH),
                updatedAtEpochMillis = clock(),
            ),
        )
    }

    /**
     * The current local label is sent as the nickname; nothing in this method changes the stored
     * events.
     */
    suspend fun prepareFieldTestUploadBatches(appVersion: String): List<PrototypeFieldTestUploadBatch> = PrototypeFieldTestUploadPayloadBuilder.buildBatches(
        localNodeId = localNodeId,
        localNickname = localLabel,
        appVersion = appVersion,
        events = dao.uploadableFieldTestEvents(),
    )

    suspend fun clearFieldTestData(): Int {
        val currentFieldTest = PrototypeMeshState.snapshot.value.fieldTest
        // An active field test makes require throw IllegalArgumentException, and no data is
        // removed in that case.
        require(!currentFieldTest.active) { "stop the active field test before clearing data" }
        val cleared = dao.clearFieldTestEvents()
        // Both the progress and the field-data snapshots are reset to their default values after
        // the dao delete, and the dao's count of removed rows is returned.
        PrototypeMeshState.updateFieldTestProgress(PrototypeFieldTestProgressSnapshot())
        PrototypeMeshState.updateFieldDataStatus(PrototypeFieldDataSnapshot())
        publishUiState()
        return cleared
    }

    suspend fun prepareGatewayBatch(limit: Int = MAX_GATEWAY_BATCH_RECORDS): PrototypeGatewayBatchResult {
        val candidates = dao.gatewayCandidates(limit)
        if (candidates.isEmpty()) {
            // An empty batch still leaves a trace: the checkpoint write stores an event and
            // publishes state, then Empty is returned without a batch row.
            recordFieldCheckpoint("gateway batch requested; no SOS/resource records pending")
            return PrototypeGatewayBatchResult.Empty
        }
        val createdAt = clock()
        val batchId = newId("gateway")
        val payloadJson = PrototypeGatewayPayloadBuilder.buildPayloadJson(
            batchId = batchId,
            createdAtEpochMillis = createdAt,
            records = candidates,
        )
        // The hash covers the exact JSON string stored in the batch row, so the preview hash can
        // be checked against payloadJson later.
        val payloadHash = PrototypeGatewayPayloadBuilder.sha256Hex(payloadJson)
        // The batch row and the marking of its records commit together, so the records are not
        // marked without a stored batch; both use the same createdAt as the payload.
        database.withTransaction {
            dao.insertGatewayBatch(
                PrototypeGatewayBatchEntity(
                    batchId = batchId,
                    createdAtEpochMillis = createdAt,
                    recordCount = candidates.size,
                    statusCode = "READY_LOCAL_ONLY",
                    payloadPreviewHash = payloadHash,
                    payloadJson = payloadJson,
                    failureReason = null,
                ),
            )
            dao.markRecordsGatewayReady(candidates.map { it.recordId }, createdAt)
        }
        publishUiState()
        return PrototypeGatewayBatchResult.Ready(batchId, candidates.size, payloadHash)
    }

    override fun close() {
        // Closing the database leaves dao unusable, so any later call on this repository fails.
        database.close()
    }

    // Reads the ops repository's own counts from the dao and pushes them into the mesh state; the
    // messages, unread counts and message figures are the Simple V1 coordinator's.
    private suspend fun publishUiState() {
        // Field-data counts go out first through their own update, then the operations counters
        // below are read one query at a time.
        PrototypeMeshState.updateFieldDataInventory(
            storedSessionCount = dao.countFieldTestSessions(),
            storedEventCount = dao.countUploadableFieldTestEvents(),
        )
        val retry = dao.countState("RETRY_PENDING")
        val gatewayPending = dao.countGatewayPending()
        val gatewayReady = dao.countState("GATEWAY_READY")
        val fieldEvents = dao.countFieldTestEvents()
        // Example: batch "gateway-5000-ab12cd34" with 3 records shows "0-ab12cd34 • 3 • " followed
        // by the first 12 characters of its hash; with no batch the value is null.
        val latestBatch = dao.latestGatewayBatch()?.let {
            "${it.batchId.takeLast(10)} • ${it.recordCount} • ${it.payloadPreviewHash.take(12)}"
        }
        // The copy keeps every summary field not named here and replaces only these five counters.
        PrototypeMeshState.updateOperationsSummary {
            it.copy(
                retryCount = retry,
                gatewayPendingCount = gatewayPending,
                gatewayReadyCount = gatewayReady,
                fieldEventCount = fieldEvents,
                lastGatewayBatch = latestBatch,
            )
        }
    }

    /**
     * The counts are rebuilt from all stored events of the session on each call rather than kept
     * in memory.
     */
    suspend fun fieldTestEvidenceCounts(sessionId: String): PrototypeFieldTestEvidenceCounts =
        PrototypeFieldTestEvidenceProjection.from(dao.fieldTestEventsForSession(sessionId))

    private suspend fun publishFieldTestProgress(
        sessionId: String,
        path: String,
        targetPeerNodeId: String,
        localRole: String,
        active: Boolean,
        stage: String,
        status: String,
        atEpochMillis: Long,
    ) {
        // The evidence writes and finishFieldTestSession call this while holding
        // fieldTestProgressLock, so the counts read here belong to the snapshot published right
        // after them.
        val counts = fieldTestEvidenceCounts(sessionId)
        PrototypeMeshState.updateFieldTestProgress(
            PrototypeFieldTestProgressSnapshot(
                sessionId,
                cleanFieldTestPath(path),
                targetPeerNodeId,
                cleanFieldTestRole(localRole),
                active,
                stage,
                status.take(MAX_DIAGNOSTIC_LENGTH),
                counts.sent,
                counts.received,
                counts.originAckSent,
                counts.destinationAck,
                counts.transitAck,
                counts.forwarded,
                counts.forwardAck,
                counts.serverAck,
                counts.failed,
                atEpochMillis,
            ),
        )
    }

    private fun PrototypeOpsRecordEntity.toFrame(): PrototypeDirectMessageFrame? {
        // An unknown kindCode makes valueOf throw, which runCatching turns into null; a kind with
        // no frame type also gives null, so such records are not sent. The frame keeps the
        // record's origin node as sender, so a relayed record still names its first sender.
        val type = runCatching { PrototypeRecordKind.valueOf(kindCode) }.getOrNull()?.toFrameType() ?: return null
        return PrototypeDirectMessageFrame(
            type = type,
            senderNodeId = originNodeId,
            senderLabel = authorLabel,
            sentAtEpochMillis = createdAtEpochMillis,
            messageId = recordId,
            body = body,
            hopCount = hopCount,
        )
    }

    /**
     * Each call makes a new random event id, so delivery events are not merged even when type,
     * record and time match.
     */
    private fun deliveryEvent(
        recordId: String,
        eventType: String,
        peerNodeId: String?,
        detail: String,
        atEpochMillis: Long,
    ): PrototypeDeliveryEventEntity =
        PrototypeDeliveryEventEntity(
            eventId = newId("event"),
            recordId = recordId,
            eventTypeCode = eventType,
            peerNodeId = peerNodeId,
            atEpochMillis = atEpochMillis,
            detail = detail.take(MAX_DIAGNOSTIC_LENGTH),
        )

    /**
     * Callers that pass an eventId get deterministic field-test ids; others get a random one from
     * newId.
     */
    private fun fieldTestEvent(
        eventType: String,
        summary: String,
        recordId: String?,
        atEpochMillis: Long,
        eventId: String = newId("field"),
    ): PrototypeFieldTestEventEntity =
        PrototypeFieldTestEventEntity(
            eventId = eventId,
            eventTypeCode = eventType,
            atEpochMillis = atEpochMillis,
            summary = summary.take(MAX_DIAGNOSTIC_LENGTH),
            recordId = recordId,
        )

    /**
     * Example: "event-5000-1a2b3c4d", made of the prefix, the clock value and the first 8
     * characters of a random UUID, so ids made in the same millisecond still differ.
     */
    private fun newId(prefix: String): String = "$prefix-${clock()}-${UUID.randomUUID().toString().take(8)}"

    // Flattens line breaks and tabs to spaces and trims the body to at most 2048 UTF-8 bytes.
    private fun String.normalizedPrototypeBody(): String {
        var candidate = trim().replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
        // The body is encoded again on each pass and loses one character at a time; a
        // 2050-character ASCII body loses 2 characters, and the final trim removes a space left at
        // the cut.
        while (candidate.toByteArray(Charsets.UTF_8).size > 2048) {
            candidate = candidate.dropLast(1)
        }
        return candidate.trim()
    }

    // A received record becomes DIRECT_DELIVERED once the server accepted its receipt;
    // the confirmation event is logged either way.
    private suspend fun markServerInboundReceiptSubmittedTransaction(
        record: PrototypeOpsRecordEntity,
        recordId: String,
        now: Long,
    ) {
        // This must run inside the caller's transaction to keep the state change and the event in
        // one commit; a record already past RECEIVED keeps its state.
        if (record.deliveryStateCode == PrototypeDeliveryState.RECEIVED.name) {
            dao.updateRecordState(
                recordId = recordId,
                stateCode = PrototypeDeliveryState.DIRECT_DELIVERED.name,
                updatedAtEpochMillis = now,
                peerNodeId = SERVER_NODE_ID,
                failureReason = null,
            )
        }
        dao.insertDeliveryEvent(
            deliveryEvent(
                recordId = recordId,
                eventType = "SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER",
                peerNodeId = SERVER_NODE_ID,
                detail = "delivery receipt accepted by server",
                atEpochMillis = now,
            ),
        )
    }
}
