/*
 * Builds and checks the JSON request and response bodies for a gateway mailbox protocol with four
 * actions: hello, upload, pull and receipt. Each encoder validates its inputs and sorts items into
 * a fixed order. It derives a repeatable request ID from the sorted content, wraps the fields in a
 * shared envelope and caps the final size. Each parser first runs parseEnvelope against the
 * SimpleV1EncodedRequest that the matching encoder returned, so a caller must encode, send, and
 * then parse with that same request and the same inputs. Encoder input errors throw
 * IllegalArgumentException through require, while response problems go through protocolFailure or
 * SimpleV1MailboxProtocolException.
 */
package com.alvora.c2r.platform.simplev1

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
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@OptIn(ExperimentalEncodingApi::class)
internal object SimpleV1ServerMailboxCodec {
    fun encodeHello(
        nodeId: NodeId,
        gatewayBootId: String,
        clusterId: String,
        leaseGeneration: Long,
        requestedLeaseMillis: Long,
        atEpochMillis: Long
    ): SimpleV1EncodedRequest {
        requireIdentifier("gateway boot ID", gatewayBootId)
        requireIdentifier("cluster ID", clusterId, 80)
        // The upper bound is 2^53 - 1, the largest integer a JSON number stored as a double holds
        // exactly.
        require(leaseGeneration in 0L..9_007_199_254_740_991L) {
            "lease generation is outside the supported integer range"
        }
        require(requestedLeaseMillis in 10_000L..120_000L) {
            "requested lease must be in 10000..120000 milliseconds"
        }
        requireValidEpoch("request time", atEpochMillis)
        // The request time is left out of the material, so a hello with the same boot ID,
        // generation and lease length keeps the same request ID at any time.
        val requestId = stableRequestId(
            action = "hello",
            nodeId = nodeId,
            material = listOf(gatewayBootId, leaseGeneration.toString(), requestedLeaseMillis.toString())
        )
        // Every hello body also repeats atEpochMillis as observed_at_epoch_ms, next to the
        // envelope's at_epoch_ms.
        val body = envelope("hello", requestId, nodeId, clusterId, atEpochMillis).apply {
            put("gateway_boot_id", JsonPrimitive(gatewayBootId))
            put("lease_generation", JsonPrimitive(leaseGeneration))
            put("requested_lease_ms", JsonPrimitive(requestedLeaseMillis))
            put("observed_at_epoch_ms", JsonPrimitive(atEpochMillis))
        }.toJsonObject()
        return encoded("hello", requestId, body)
    }

    fun encodeUpload(
        nodeId: NodeId,
        clusterId: String,
        lease: SimpleV1GatewayLease,
        items: List<SimpleV1MailboxUploadItem>,
        atEpochMillis: Long
    ): SimpleV1EncodedRequest {
        requireValidEpoch("request time", atEpochMillis)
        requireBoundedCount("upload items", items.size, false)
        // Duplicate item IDs are rejected before sorting, because parseUpload matches server
        // results to items by ID.
        require(items.map { it.itemId }.toSet().size == items.size) {
            "upload item IDs must be unique"
        }
        // Sorting by item ID makes the body and request ID independent of input order; for
        // example, items "b" and "a" always encode as a then b.
        val sorted = items.sortedBy { it.itemId }
        val encodedItems = sorted.map { item -> encodeUploadItem(item) }
        // The 65536-byte cap applies to each item's own JSON text and is checked before the
        // 262144-byte cap on the whole request in encoded.
        encodedItems.forEach { value ->
            require(utf8Size(value.toString()) <= 65_536) {
                "encoded upload item exceeds 65536 bytes"
            }
        }
        val requestId = stableRequestId(
            action = "upload",
            nodeId = nodeId,
            material = sorted.flatMap { listOf(it.itemId, it.record.contentHash.value) }
        )
        val body = envelope("upload", requestId, nodeId, clusterId, atEpochMillis).apply {
            put("lease_id", JsonPrimitive(lease.leaseId))
            put("items", JsonArray(encodedItems))
        }.toJsonObject()
        return encoded("upload", requestId, body)
    }

    fun encodePull(
        nodeId: NodeId,
        clusterId: String,
        lease: SimpleV1GatewayLease,
        destinationNodeId: NodeId?,
        cursor: String?,
        limit: Int,
        atEpochMillis: Long
    ): SimpleV1EncodedRequest {
        requireValidEpoch("request time", atEpochMillis)
        // This is the same 24-item ceiling that parsePull enforces on the response.
        require(limit in 1..24) { "pull limit must be in 1..24" }
        cursor?.let(::requireCursor)
        // The limit is part of the material, so the same cursor with a different limit gives a
        // different request ID.
        val requestId = stableRequestId(
            action = "pull",
            nodeId = nodeId,
            material = listOf(destinationNodeId?.value.orEmpty(), cursor.orEmpty(), limit.toString())
        )
        val body = envelope("pull", requestId, nodeId, clusterId, atEpochMillis).apply {
            put("lease_id", JsonPrimitive(lease.leaseId))
            destinationNodeId?.let { put("destination_node_id", JsonPrimitive(it.value)) }
            cursor?.let {
                put("cursor", JsonPrimitive(it))
                // Provide the integer optimization too when the cursor is
                // representable as a non-negative integer.
                it.toLongOrNull()?.takeIf { sequence -> sequence >= 0 }?.let { sequence ->
                    put("cursor_sequence", JsonPrimitive(sequence))
                }
            }
            put("limit", JsonPrimitive(limit))
        }.toJsonObject()
        return encoded("pull", requestId, body)
    }

    fun encodeReceipts(
        nodeId: NodeId,
        clusterId: String,
        lease: SimpleV1GatewayLease,
        receipts: List<SimpleV1MailboxReceiptItem>,
        atEpochMillis: Long
    ): SimpleV1EncodedRequest {
        requireValidEpoch("request time", atEpochMillis)
        requireBoundedCount("receipts", receipts.size, false)
        // Receipts are keyed by receipt ID, not item ID, so one item may appear in several
        // receipts with different facts.
        require(receipts.map { it.fact.receiptId.value }.toSet().size == receipts.size) {
            "receipt IDs must be unique"
        }
        // SERVER_ACCEPTED facts only come from the server inside an upload response, where
        // requireServerAcceptanceFact checks them.
        require(receipts.none { it.fact.factType == DeliveryFactType.SERVER_ACCEPTED }) {
            "client cannot submit a SERVER_ACCEPTED fact"
        }
        val sorted = receipts.sortedBy { it.fact.receiptId.value }
        val encodedReceipts = sorted.map { receipt -> encodeReceipt(receipt) }
        encodedReceipts.forEach { value ->
            require(utf8Size(value.toString()) <= 65_536) {
                "encoded receipt exceeds 65536 bytes"
            }
        }
        // Only the sorted receipt IDs feed the request ID; fact contents are not part of the
        // material.
        val requestId = stableRequestId(
            action = "receipt",
            nodeId = nodeId,
            material = sorted.map { it.fact.receiptId.value }
        )
        val body = envelope("receipt", requestId, nodeId, clusterId, atEpochMillis).apply {
            put("lease_id", JsonPrimitive(lease.leaseId))
            put("receipts", JsonArray(encodedReceipts))
        }.toJsonObject()
        return encoded("receipt", requestId, body)
    }

    fun parseHello(
        responseBody: String,
        expected: SimpleV1EncodedRequest,
        nodeId: NodeId,
        gatewayBootId: String,
        clusterId: String,
        expectedGeneration: Long
    ): SimpleV1GatewayLease {
        // Envelope checks run first, so a response for another action, node or cluster fails
        // before any lease field is read.
        val body = parseEnvelope(responseBody, expected, nodeId, clusterId)
        val now = body.requireEpoch("server_time_epoch_ms")
        val expiresAt = body.requireEpoch("lease_expires_at_epoch_ms")
        // Equal times also count as expired; for example, server time 1000 with expiry 1000 fails.
        if (expiresAt <= now) protocolFailure("hello returned an already-expired gateway lease")
        val generation = body.requireLong("lease_generation", 0)
        // The generation must match the caller's expected generation exactly, so a response for an
        // older or newer lease generation is refused.
        if (generation != expectedGeneration) protocolFailure("hello lease generation does not match the request")
        val leaseId = body.requireSha256("lease_id")
        // Lease rules broken by the server's values (such as a lifetime outside 10..120 s) are
        // rethrown as protocol errors.
        return try {
            SimpleV1GatewayLease(
                requestId = expected.requestId,
                nodeId = nodeId,
                gatewayBootId = gatewayBootId,
                leaseId = leaseId,
                generation = generation,
                serverTime = EpochMillis(now),
                expiresAt = EpochMillis(expiresAt)
            )
        } catch (error: IllegalArgumentException) {
            throw SimpleV1MailboxProtocolException("hello returned an invalid gateway lease", error)
        }
    }

    fun parseUpload(
        responseBody: String,
        expected: SimpleV1EncodedRequest,
        nodeId: NodeId,
        clusterId: String,
        sentItems: List<SimpleV1MailboxUploadItem>
    ): SimpleV1MailboxUploadResult {
        val body = parseEnvelope(responseBody, expected, nodeId, clusterId)
        // Sent items are indexed by ID so that server facts in the results array can be matched
        // back to the upload they describe.
        val sentById = sentItems.associateBy { it.itemId }
        if (sentById.size != sentItems.size) protocolFailure("upload expectation contains duplicate item IDs")
        // parsePerItemResult checks that the accepted and rejected IDs together cover exactly the
        // sent item IDs.
        val parsed = parsePerItemResult(
            body = body,
            expectedIds = sentById.keys,
            acceptedField = "accepted_item_ids",
            rejectedField = "rejected_items",
            idField = "item_id"
        )
        val serverFacts = linkedMapOf<String, SimpleV1MailboxReceiptItem>()
        // The same results array is read twice: parsePerItemResult takes each entry's status, and
        // this loop takes only the optional server_fact of each entry.
        body.optionalArray("results")?.forEach { element ->
            val item = element.requireObject("upload result")
            val itemId = item.requireIdentifier("item_id")
            // An entry without server_fact, or with a JSON null there, is skipped, so server facts
            // are optional per item.
            val factElement = item["server_fact"] ?: return@forEach
            if (factElement is JsonNull) return@forEach
            val sent = sentById[itemId] ?: protocolFailure("server fact refers to an unknown upload item")
            val factItem = parseReceiptItem(factElement.requireObject("server_fact"))
            requireServerAcceptanceFact(factItem, sent)
            // LinkedHashMap.put returns the previous value, so a second fact for the same item ID
            // is detected here.
            if (serverFacts.put(itemId, factItem) != null) protocolFailure("upload response repeats a server fact")
        }
        return SimpleV1MailboxUploadResult(
            requestId = expected.requestId,
            acceptedItemIds = parsed.accepted,
            rejectedItems = parsed.rejected,
            serverAcceptedFacts = serverFacts,
            serverTime = EpochMillis(body.requireEpoch("server_time_epoch_ms"))
        )
    }

    fun parsePull(
        responseBody: String,
        expected: SimpleV1EncodedRequest,
        nodeId: NodeId,
        clusterId: String,
        expectedDestinationNodeId: NodeId?,
        requestedLimit: Int
    ): SimpleV1MailboxPullResult {
        val body = parseEnvelope(responseBody, expected, nodeId, clusterId)
        val serverTime = body.requireEpoch("server_time_epoch_ms")
        val cursorOptimizationOnly = body.optionalBoolean("cursor_is_optimization_only")
        // An absent flag or true is accepted; only an explicit false is refused.
        if (cursorOptimizationOnly == false) {
            protocolFailure("server attempted to make the mailbox cursor authoritative")
        }
        val elements = body.requireArray("items")
        // The response may not hold more than the requested limit or the fixed cap of 24; for
        // example, a limit of 5 with 6 items fails.
        if (elements.size > requestedLimit || elements.size > 24) {
            protocolFailure("pull response exceeds the requested item count")
        }
        val items = elements.map { element ->
            val item = element.requireObject("pull item")
            // Each item's own JSON text is capped at 65536 bytes, matching the per-item cap on
            // uploads.
            val encodedItemLength = utf8Size(item.toString())
            if (encodedItemLength > 65_536) {
                protocolFailure("encoded pull item exceeds 65536 bytes")
            }
            parsePulledItem(item, expectedDestinationNodeId).also {
                // Expiry is compared with the server's own clock from the same response, not the
                // local clock, so an item expiring exactly at server time is refused.
                if (it.record.expiresAt.value <= serverTime) protocolFailure("pull response contains an expired item")
            }
        }
        // Item IDs and record IDs must each be unique within one page; the two checks are separate
        // because different items could carry the same record.
        if (items.map { it.itemId }.toSet().size != items.size) protocolFailure("pull response repeats an item ID")
        if (items.map { it.record.recordId }.toSet().size != items.size) protocolFailure("pull response repeats a record ID")
        // The next cursor can come as a string of at most 256 characters, as a non-negative
        // number, or both.
        val opaqueCursor = body.optionalString("next_cursor", 256)
        val numericCursor = body.optionalLong("next_cursor_sequence", 0)?.toString()
        // Both forms are compared as text, so "42" with 42 passes, but "042" with 42 fails.
        if (opaqueCursor != null && numericCursor != null && opaqueCursor != numericCursor) {
            protocolFailure("opaque and numeric next cursors disagree")
        }
        // The opaque string takes precedence, and the chosen cursor must still pass the same
        // requireCursor check used on outgoing cursors.
        val cursor = opaqueCursor ?: numericCursor
        cursor?.let(::requireCursor)
        return SimpleV1MailboxPullResult(
            requestId = expected.requestId,
            items = items,
            nextCursor = cursor,
            serverTime = EpochMillis(serverTime)
        )
    }

    fun parseReceipts(
        responseBody: String,
        expected: SimpleV1EncodedRequest,
        nodeId: NodeId,
        clusterId: String,
        sentReceipts: List<SimpleV1MailboxReceiptItem>
    ): SimpleV1MailboxReceiptResult {
        // Unlike parseUpload, duplicate expectations are checked before the envelope is parsed, so
        // this error wins even over a malformed response.
        val expectedIds = sentReceipts.mapTo(linkedSetOf()) { it.fact.receiptId.value }
        if (expectedIds.size != sentReceipts.size) protocolFailure("receipt expectation contains duplicate receipt IDs")
        val body = parseEnvelope(responseBody, expected, nodeId, clusterId)
        val parsed = parsePerItemResult(
            body = body,
            expectedIds = expectedIds,
            acceptedField = "accepted_receipt_ids",
            rejectedField = "rejected_receipts",
            idField = "receipt_id"
        )
        return SimpleV1MailboxReceiptResult(
            requestId = expected.requestId,
            acceptedReceiptIds = parsed.accepted,
            rejectedReceipts = parsed.rejected,
            serverTime = EpochMillis(body.requireEpoch("server_time_epoch_ms"))
        )
    }

    private fun parseEnvelope(
        responseBody: String,
        expected: SimpleV1EncodedRequest,
        nodeId: NodeId,
        clusterId: String
    ): JsonObject {
        // The byte size is checked before parsing, so an oversized body is never handed to the
        // JSON parser.
        if (utf8Size(responseBody) > 262_144) {
            protocolFailure("mailbox response exceeds 262144 bytes")
        }
        if (responseBody.isBlank()) protocolFailure("mailbox response is empty")
        val element = try {
            json.parseToJsonElement(responseBody)
        } catch (error: Exception) {
            throw SimpleV1MailboxProtocolException("mailbox response is not valid JSON", error)
        }
        requireBoundedJsonTree(element)
        // requireBoundedJsonTree runs on any parsed element before the root type is checked.
        val body = element as? JsonObject ?: protocolFailure("mailbox response must be a JSON object")
        if (!body.requireBoolean("ok")) protocolFailure("mailbox response did not confirm success")
        if (body.requireString("protocol", 80) != "alvora-c2r-simple-v1") {
            protocolFailure("mailbox response protocol does not match Simple V1")
        }
        if (body.requireString("action", 24) != expected.action) {
            protocolFailure("mailbox response action does not match the request")
        }
        // The request ID is optional in the response, but if present it must equal the one derived
        // at encode time.
        val requestId = body.optionalIdentifier("request_id")
        if (requestId != null && requestId != expected.requestId) {
            protocolFailure("mailbox response request ID does not match")
        }
        // node_id is preferred and gateway_node_id is the fallback; a response with neither field
        // fails.
        val responseNodeId = body.optionalIdentifier("node_id")
            ?: body.optionalIdentifier("gateway_node_id")
            ?: protocolFailure("mailbox response omits its node identity")
        if (responseNodeId != nodeId.value) protocolFailure("mailbox response belongs to another node")
        val gatewayNodeId = body.optionalIdentifier("gateway_node_id")
        // When both fields are present, both must name this node, since the fallback above only
        // looked at the first one found.
        if (gatewayNodeId != null && gatewayNodeId != nodeId.value) protocolFailure("mailbox gateway identity does not match")
        val responseClusterId = body.optionalIdentifier("cluster_id", 80)
        if (responseClusterId != null && responseClusterId != clusterId) {
            protocolFailure("mailbox response belongs to another cluster")
        }
        // Every response must carry a valid server time, even though the callers read it again
        // later.
        body.requireEpoch("server_time_epoch_ms")
        return body
    }

    private fun parsePerItemResult(
        body: JsonObject,
        expectedIds: Set<String>,
        acceptedField: String,
        rejectedField: String,
        idField: String
    ): ParsedPerItemResult {
        // The explicit format uses separate accepted-ID and rejected-object arrays, and each ID is
        // checked with the rules for idField.
        val explicitAccepted = body.optionalArray(acceptedField)?.map { element ->
            element.requirePrimitiveString(acceptedField).also { requireIdentifier(idField, it) }
        }
        val explicitRejected = body.optionalArray(rejectedField)?.map { element ->
            parseRejection(element.requireObject(rejectedField), idField)
        }
        // The results format gives one status per entry; "duplicate" counts as accepted, and any
        // other status except "rejected" fails.
        val legacyResults = body.optionalArray("results")?.map { element ->
            val item = element.requireObject("result")
            val id = item.requireIdentifier(idField)
            when (item.requireString("status", 24)) {
                "accepted", "duplicate" -> ParsedStatus(id, accepted = true, rejection = null)
                "rejected" -> ParsedStatus(
                    id,
                    accepted = false,
                    rejection = SimpleV1MailboxRejection(
                        id = id,
                        reason = item.requireIdentifier("reason", 96),
                        detail = item.optionalString("detail", 512)
                    )
                )
                else -> protocolFailure("mailbox result has an unknown status")
            }
        }
        if (explicitAccepted == null && explicitRejected == null && legacyResults == null) {
            protocolFailure("mailbox response contains no exact per-item results")
        }
        // Once either explicit array is present, a missing partner array is treated as empty.
        val explicit = if (explicitAccepted == null && explicitRejected == null) {
            null
        } else {
            ParsedPerItemResult(
                explicitAccepted.orEmpty().toLinkedHashSetStrict("accepted IDs"),
                explicitRejected.orEmpty()
            )
        }
        val legacy = legacyResults?.let { statuses ->
            ParsedPerItemResult(
                statuses.filter { it.accepted }.map { it.id }.toLinkedHashSetStrict("accepted result IDs"),
                statuses.mapNotNull { it.rejection }
            )
        }
        // If a response carries both formats, they must agree through sameDispositionAs; the
        // detail text is ignored, but rejection order matters.
        if (explicit != null && legacy != null && !explicit.sameDispositionAs(legacy)) {
            protocolFailure("mailbox result representations disagree")
        }
        val result = explicit ?: legacy ?: protocolFailure("mailbox response contains no usable item result")
        val rejectedIds = result.rejected.map { it.id }
        if (rejectedIds.toSet().size != rejectedIds.size) protocolFailure("mailbox response repeats a rejected ID")
        // An ID cannot be both accepted and rejected.
        if (result.accepted.intersect(rejectedIds.toSet()).isNotEmpty()) {
            protocolFailure("mailbox response both accepts and rejects an ID")
        }
        // Adding a list to a set gives a set, so covered is the union of accepted and rejected
        // IDs.
        val covered = result.accepted + rejectedIds
        // The subset test runs before the equality test so that an unknown ID gets its own
        // message; for example, sent {a,b,c} with accepted [a] and rejected [b] passes the subset
        // test but fails the equality test.
        if (!expectedIds.containsAll(covered)) protocolFailure("mailbox response refers to an ID that was not sent")
        if (covered != expectedIds) protocolFailure("mailbox response omits one or more exact item results")
        return result
    }

    private fun parsePulledItem(
        item: JsonObject,
        expectedDestinationNodeId: NodeId?
    ): SimpleV1MailboxPulledItem {
        val itemId = item.requireIdentifier("item_id")
        val recordId = RecordId(item.requireIdentifier("record_id"))
        val declaredHash = ContentHash(item.requireSha256("content_hash"))
        // The record type is looked up by wire value, so a type name the client does not know
        // fails instead of being dropped.
        val recordType = item.requireString("record_type", 48).let { wire ->
            RecordType.entries.firstOrNull { it.wireValue == wire }
                ?: protocolFailure("pull item uses an unknown record type")
        }
        val originNodeId = NodeId(item.requireIdentifier("origin_node_id"))
        val destination = parseEndpoint(item.requireString("final_destination_node_id", 160))
        // A destination filter in the pull request means every item must be addressed to exactly
        // that node, not to the server or any other endpoint.
        if (expectedDestinationNodeId != null &&
            destination != OperationalEndpoint.Node(expectedDestinationNodeId)
        ) {
            protocolFailure("pull item final destination does not match the request")
        }
        val canonicalPayload = decodeCanonicalBody(item.requireString("canonical_body_b64", 65_544))
        val createdAt = item.requireEpoch("created_at_epoch_ms")
        val expiresAt = item.requireEpoch("expires_at_epoch_ms")
        if (expiresAt <= createdAt) protocolFailure("pull item expiry does not follow creation")
        // max_hops is read through requireLong with the bounds 1 and 64 before being narrowed to
        // Int.
        val maxHops = item.requireLong("max_hops", 1, 64).toInt()
        val originSequence = item.optionalLong("origin_sequence", 1)?.let(::OriginSequence)
        // The record is rebuilt from its parts, and any constructor rejection becomes a protocol
        // error rather than escaping as IllegalArgumentException.
        val record = try {
            SimpleV1RecordCanonicalV1.create(
                recordId = recordId,
                originNodeId = originNodeId,
                finalDestination = destination,
                recordType = recordType,
                canonicalPayload = canonicalPayload,
                createdAt = EpochMillis(createdAt),
                expiresAt = EpochMillis(expiresAt),
                maxHops = maxHops,
                originSequence = originSequence
            )
        } catch (error: IllegalArgumentException) {
            throw SimpleV1MailboxProtocolException("pull item record is invalid", error)
        }
        // The hash carried by the rebuilt record must equal the declared hash, tying the declared
        // value to the decoded bytes.
        if (record.contentHash != declaredHash) {
            protocolFailure("pull item content hash does not match canonical record bytes")
        }
        val missionId = item.optionalIdentifier("mission_id")
        val missionRevision = item.optionalLong("mission_revision", 1)
        // The mission ID and revision must appear together or not at all.
        if ((missionId == null) != (missionRevision == null)) {
            protocolFailure("pull item mission ID and revision must be present together")
        }
        val mission = if (missionId == null) {
            null
        } else {
            val revision = missionRevision ?: protocolFailure("pull item mission revision is missing")
            // MissionRevisionRef takes an Int, so revisions above Int.MAX_VALUE are refused rather
            // than truncated.
            if (revision > Int.MAX_VALUE.toLong()) protocolFailure("pull item mission revision is too large")
            MissionRevisionRef(MissionId(missionId), revision.toInt())
        }
        // Mission and mission-event records must carry a mission reference, and every other record
        // type must not.
        val requiresMissionIdentity =
            recordType == RecordType.MISSION || recordType == RecordType.MISSION_EVENT
        if (requiresMissionIdentity != (mission != null)) {
            protocolFailure("pull item mission identity does not match its record type")
        }
        val deliveryProjection = item.optionalString("delivery_projection", 48)
        // The projection is optional, but when present it must be one of DELIVERY_PROJECTIONS.
        if (deliveryProjection != null && deliveryProjection !in DELIVERY_PROJECTIONS) {
            protocolFailure("pull item delivery projection is unknown")
        }
        return SimpleV1MailboxPulledItem(
            itemId = itemId,
            serverSequence = item.optionalLong("server_sequence", 1),
            record = record,
            missionRevision = mission,
            deliveryProjection = deliveryProjection
        )
    }

    private fun parseReceiptItem(value: JsonObject): SimpleV1MailboxReceiptItem {
        val itemId = value.requireIdentifier("item_id")
        // The fact type is looked up by wire value, so an unknown fact type fails rather than
        // being dropped.
        val factType = value.requireString("fact_type", 32).let { wire ->
            DeliveryFactType.entries.firstOrNull { it.wireValue == wire }
                ?: protocolFailure("server fact uses an unknown fact type")
        }
        val missionId = value.optionalIdentifier("mission_id")
        val missionRevision = value.optionalLong("mission_revision", 1)
        if ((missionId == null) != (missionRevision == null)) {
            protocolFailure("server fact mission ID and revision must be present together")
        }
        // The revision bound is checked before construction because it is narrowed to Int below.
        if (missionRevision != null && missionRevision > Int.MAX_VALUE.toLong()) {
            protocolFailure("server fact mission revision is too large")
        }
        val intendedRecipient = parseEndpoint(value.requireString("intended_recipient_node_id", 160))
        val fact = try {
            DeliveryFact(
                receiptId = ReceiptId(value.requireSha256("receipt_id")),
                factType = factType,
                recordId = RecordId(value.requireIdentifier("record_id")),
                contentHash = ContentHash(value.requireSha256("content_hash")),
                issuerNodeId = NodeId(value.requireIdentifier("issuer_node_id")),
                intendedRecipient = intendedRecipient,
                missionRevision = missionId?.let {
                    // The pair check above guarantees a revision whenever missionId is non-null.
                    MissionRevisionRef(MissionId(it), missionRevision!!.toInt())
                },
                committedAt = EpochMillis(value.requireEpoch("committed_at_epoch_ms"))
            )
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException from the DeliveryFact constructor is rethrown as a
            // protocol failure.
            throw SimpleV1MailboxProtocolException("server fact does not match its deterministic identity", error)
        }
        return SimpleV1MailboxReceiptItem(itemId, fact)
    }

    private fun requireServerAcceptanceFact(
        factItem: SimpleV1MailboxReceiptItem,
        sentItem: SimpleV1MailboxUploadItem
    ) {
        // An acceptance fact must repeat the sent item's ID, record ID and content hash. It must
        // be issued by "SERVER" to the record's origin node, and it must carry the same mission
        // reference or none. The sent record must also be addressed to the server, so uploads
        // bound elsewhere cannot carry an acceptance fact.
        val fact = factItem.fact
        val valid = factItem.itemId == sentItem.itemId &&
            fact.factType == DeliveryFactType.SERVER_ACCEPTED &&
            fact.recordId == sentItem.record.recordId &&
            fact.contentHash == sentItem.record.contentHash &&
            fact.issuerNodeId.value == "SERVER" &&
            fact.intendedRecipient == OperationalEndpoint.Node(sentItem.record.originNodeId) &&
            sentItem.record.finalDestination == OperationalEndpoint.Server &&
            fact.missionRevision == sentItem.mission?.let { MissionRevisionRef(it.missionId, it.revision) }
        if (!valid) protocolFailure("server acceptance fact does not match its upload item")
    }

    private fun encodeUploadItem(item: SimpleV1MailboxUploadItem): JsonObject {
        val record = item.record
        return buildJsonObject {
            put("item_id", JsonPrimitive(item.itemId))
            put("record_id", JsonPrimitive(record.recordId.value))
            put("content_hash", JsonPrimitive(record.contentHash.value))
            put("record_type", JsonPrimitive(record.recordType.wireValue))
            put("origin_node_id", JsonPrimitive(record.originNodeId.value))
            put("final_destination_node_id", JsonPrimitive(record.finalDestination.wireValue()))
            put(
                "canonical_body_b64",
                JsonPrimitive(Base64.encode(record.canonicalPayload.copyBytes()))
            )
            put("created_at_epoch_ms", JsonPrimitive(record.createdAt.value))
            put("expires_at_epoch_ms", JsonPrimitive(record.expiresAt.value))
            put("max_hops", JsonPrimitive(record.maxHops))
            // A missing origin sequence is written as an explicit JSON null, not left out.
            put(
                "origin_sequence",
                record.originSequence?.let { JsonPrimitive(it.value) } ?: JsonNull
            )
            // The mission's ID and revision are written both inside the nested mission object and
            // as flat fields, matching the flat fields that the pull and fact parsers read.
            item.mission?.let { mission ->
                val missionJson = buildJsonObject {
                    put("mission_id", JsonPrimitive(mission.missionId.value))
                    put("revision", JsonPrimitive(mission.revision))
                    put("help_node_id", JsonPrimitive(mission.helpNodeId.value))
                    put("rescue_node_id", JsonPrimitive(mission.rescueNodeId.value))
                    put("lifecycle_event", JsonPrimitive(mission.lifecycle.wireValue))
                    put("issued_at_epoch_ms", JsonPrimitive(mission.issuedAt.value))
                    // The four location fields are written only when a help location exists.
                    mission.helpLocation?.let { location ->
                        put("help_lat", JsonPrimitive(location.latitude))
                        put("help_lon", JsonPrimitive(location.longitude))
                        put("help_accuracy_m", JsonPrimitive(location.accuracyMeters))
                        put("help_location_at_epoch_ms", JsonPrimitive(location.observedAt.value))
                    }
                }
                // The nested mission object has its own 16384-byte cap, checked before the
                // 65536-byte check on the whole item in encodeUpload.
                require(utf8Size(missionJson.toString()) <= 16_384) {
                    "encoded mission fields exceed 16384 bytes"
                }
                put("mission_id", JsonPrimitive(mission.missionId.value))
                put("mission_revision", JsonPrimitive(mission.revision))
                put("mission", missionJson)
            }
        }
    }

    private fun encodeReceipt(item: SimpleV1MailboxReceiptItem): JsonObject {
        val fact = item.fact
        return buildJsonObject {
            put("receipt_id", JsonPrimitive(fact.receiptId.value))
            put("item_id", JsonPrimitive(item.itemId))
            put("fact_type", JsonPrimitive(fact.factType.wireValue))
            put("record_id", JsonPrimitive(fact.recordId.value))
            put("content_hash", JsonPrimitive(fact.contentHash.value))
            put("issuer_node_id", JsonPrimitive(fact.issuerNodeId.value))
            put("intended_recipient_node_id", JsonPrimitive(fact.intendedRecipient.wireValue()))
            put("committed_at_epoch_ms", JsonPrimitive(fact.committedAt.value))
            // The flat mission pair is written only for facts that have a mission, matching the
            // both-or-neither rule in parseReceiptItem.
            fact.missionRevision?.let { mission ->
                put("mission_id", JsonPrimitive(mission.missionId.value))
                put("mission_revision", JsonPrimitive(mission.revision))
            }
        }
    }

    /**
     * This is used for entries in the explicit rejected array and reads the same fields as a
     * rejected entry in the results array.
     */
    private fun parseRejection(value: JsonObject, idField: String): SimpleV1MailboxRejection =
        SimpleV1MailboxRejection(
            id = value.requireIdentifier(idField),
            reason = value.requireIdentifier("reason", 96),
            detail = value.optionalString("detail", 512)
        )

    /**
     * The 262144-byte cap matches the cap parseEnvelope applies to responses.
     */
    private fun encoded(action: String, requestId: String, body: JsonObject): SimpleV1EncodedRequest {
        val encodedBody = body.toString()
        require(utf8Size(encodedBody) <= 262_144) {
            "mailbox request exceeds 262144 bytes"
        }
        return SimpleV1EncodedRequest(action, requestId, encodedBody)
    }

    /**
     * A LinkedHashMap keeps insertion order, so envelope keys always come first in a fixed order
     * before the fields each encoder adds through apply.
     */
    private fun envelope(
        action: String,
        requestId: String,
        nodeId: NodeId,
        clusterId: String,
        atEpochMillis: Long
    ): LinkedHashMap<String, JsonElement> = linkedMapOf(
        "protocol" to JsonPrimitive("alvora-c2r-simple-v1"),
        "action" to JsonPrimitive(action),
        "node_id" to JsonPrimitive(nodeId.value),
        "request_id" to JsonPrimitive(requestId),
        "at_epoch_ms" to JsonPrimitive(atEpochMillis),
        "cluster_id" to JsonPrimitive(clusterId),
        "gateway_node_id" to JsonPrimitive(nodeId.value)
    )

    /**
     * The ID is the SHA-256 hex of a fixed protocol prefix followed by the length-prefixed action,
     * node ID and each material string in order; the cluster ID and request time are not included.
     */
    private fun stableRequestId(action: String, nodeId: NodeId, material: List<String>): String {
        val canonical = buildString {
            append("alvora-c2r-simple-v1-mailbox-request")
            appendLengthPrefixed(action)
            appendLengthPrefixed(nodeId.value)
            material.forEach { appendLengthPrefixed(it) }
        }
        return canonical.sha256Hex()
    }

    private fun LinkedHashMap<String, JsonElement>.toJsonObject(): JsonObject = JsonObject(this)

    /**
     * Strict parsing refuses lenient syntax, trailing commas, and special float values such as
     * NaN.
     */
    private val json = Json {
        isLenient = false
        allowTrailingComma = false
        allowSpecialFloatingPointValues = false
    }
}

/**
 * Holds one entry from the results array; rejection is set only when the status is "rejected".
 */
private data class ParsedStatus(
    val id: String,
    val accepted: Boolean,
    val rejection: SimpleV1MailboxRejection?,
)

/**
 * Holds the per-item outcome in one format; sameDispositionAs compares accepted sets and the
 * ordered rejected (id, reason) pairs, ignoring the detail text.
 */
private data class ParsedPerItemResult(
    val accepted: Set<String>,
    val rejected: List<SimpleV1MailboxRejection>,
) {
    fun sameDispositionAs(other: ParsedPerItemResult): Boolean =
        accepted == other.accepted &&
            rejected.map { it.id to it.reason } == other.rejected.map { it.id to it.reason }
}
