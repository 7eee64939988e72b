// Stand-in for the command-center server, written from the app's client and codec alone (the real
// server commands other machines and cannot be run here). It binds 127.0.0.1 and serves the Simple V1
// mailbox, the field-test upload, the gateway sync field-test round trip, and an operator side that
// queues rescue missions and shows what the server holds. State lives in memory only.
package com.alvora.c2r.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One HTTP answer; [CommandCenterStandIn.alterNextReply] lets a test change it before it is sent. */
data class Reply(val status: Int, val contentType: String, val body: String)

class CommandCenterStandIn private constructor(
    private val server: HttpServer,
    private val apiKey: String?,
    private val canonicalNodeEndpoints: Boolean,
) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://${server.address.address.hostAddress}:$port"
    val mailboxUrl: String get() = baseUrl + MAILBOX_PATH
    val fieldTestUploadUrl: String get() = baseUrl + FIELD_TEST_UPLOAD_PATH
    val gatewaySyncUrl: String get() = baseUrl + GATEWAY_SYNC_PATH
    val operatorMissionsUrl: String get() = baseUrl + OPERATOR_MISSIONS_PATH
    val operatorStateUrl: String get() = baseUrl + OPERATOR_STATE_PATH

    private class Lease(val nodeId: String, val bootId: String, val generation: Long, val leaseId: String, var expiresAt: Long)
    private class Stored(val sequence: Long, val item: JsonObject, val uploadedBy: String, val receivedAt: Long) {
        val recordId get() = item.str("record_id")
        val contentHash get() = item.str("content_hash")
        val receiptedBy = linkedSetOf<String>()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val leases = mutableListOf<Lease>()
    private val records = mutableListOf<Stored>()
    private val receipts = mutableListOf<JsonObject>()
    private val fieldTestUploads = mutableListOf<JsonObject>()
    private val gatewaySyncs = mutableListOf<JsonObject>()
    private var nextSequence = 1L
    private var nextReplyTransform: ((Reply) -> Reply)? = null

    /**
     * Queues a rescue mission for [rescueNodeId] (the input the real command center gives): builds
     * the MISSION record (canonical mission envelope as payload, content hash over the Simple V1
     * record layout) that the next pull of that node hands on. Returns the pull item.
     */
    fun queueMission(
        rescueNodeId: String,
        helpNodeId: String,
        helpLatitude: Double,
        helpLongitude: Double,
        helpAccuracyMeters: Double = 25.0,
        helpLocationAtEpochMillis: Long? = null,
        missionId: String? = null,
        revision: Int = 1,
        priority: String = "high",
        sourceSosId: String = "operator",
        ttlMillis: Long = 24L * 60L * 60_000L,
        maxHops: Int = 8,
    ): JsonObject = synchronized(lock) {
        val now = System.currentTimeMillis()
        val mission = missionId ?: "m-${randomHex(8)}"
        listOf(rescueNodeId, helpNodeId, mission, sourceSosId).forEach {
            require(isIdentifier(it)) { "mission identifiers must be 1..160 of A-Z a-z 0-9 . _ : -" }
        }
        require(rescueNodeId != helpNodeId) { "rescue and help node must differ" }
        require(revision in 1..1_000_000) { "mission revision must be in 1..1000000" }
        require(priority in setOf("critical", "high", "normal", "low")) { "priority must be critical|high|normal|low" }
        require(helpLatitude in -90.0..90.0 && helpLongitude in -180.0..180.0) { "help location is out of range" }
        require(!(helpLatitude == 0.0 && helpLongitude == 0.0)) { "help location 0,0 is not a fix" }
        require(helpAccuracyMeters > 0.0 && helpAccuracyMeters.isFinite()) { "help accuracy must be positive" }
        require(ttlMillis in 1L..7L * 24L * 60L * 60_000L) { "mission ttl must be 1 ms..7 days" }
        require(maxHops in 1..64) { "max hops must be in 1..64" }
        val fixAt = helpLocationAtEpochMillis ?: now
        require(fixAt in 1..now) { "help location time must be in the past" }
        val recordId = "mission-$mission-r$revision"
        require(records.none { it.recordId == recordId }) { "mission $mission revision $revision is already queued" }
        val expiresAt = now + ttlMillis
        val canonical = buildString {
            append("""{"schema":"alvora.rescue_mission","version_major":1,"version_minor":0""")
            append(""","mission_id":"$mission","revision":$revision,"assignment_id":"a-$mission-r$revision"""")
            append(""","victim_node_id":"$helpNodeId","assigned_rescuer_node_id":"$rescueNodeId"""")
            append(""","source_sos_id":"$sourceSosId","priority":"$priority"""")
            append(""","issued_at_epoch_ms":$now,"expires_at_epoch_ms":$expiresAt""")
            append(""","target_latitude":${fixed(helpLatitude, 7)},"target_longitude":${fixed(helpLongitude, 7)}""")
            append(""","target_accuracy_meters":${fixed(helpAccuracyMeters, 2)},"target_fix_at_epoch_ms":$fixAt""")
            append(""","lifecycle_status":"assigned"}""")
        }
        val envelope = canonical.dropLast(1) + ""","payload_hash":"sha256:${sha256Hex(canonical.toByteArray())}"}"""
        val payload = envelope.toByteArray(Charsets.UTF_8)
        val destination = nodeWire(rescueNodeId)
        val item = buildJsonObject {
            put("item_id", recordId)
            put("record_id", recordId)
            put("content_hash", recordHash(recordId, SERVER, "NODE:$rescueNodeId", "mission", now, expiresAt, maxHops, null, payload))
            put("record_type", "mission")
            put("origin_node_id", SERVER)
            put("final_destination_node_id", destination)
            put("canonical_body_b64", Base64.getEncoder().encodeToString(payload))
            put("created_at_epoch_ms", now)
            put("expires_at_epoch_ms", expiresAt)
            put("max_hops", maxHops)
            put("mission_id", mission)
            put("mission_revision", revision)
            put("server_sequence", nextSequence)
        }
        records += Stored(nextSequence++, item, SERVER, now)
        item
    }

    /** Every record the server holds (uploads and queued missions): see [state] for the shape. */
    fun records(): List<JsonObject> = synchronized(lock) { records.map { it.toStateJson() } }

    /** Receipts nodes submitted: {"node_id","received_at_epoch_ms","receipt":{…as sent}}. */
    fun receipts(): List<JsonObject> = synchronized(lock) { receipts.toList() }

    /** Leases granted: {"node_id","gateway_boot_id","lease_generation","lease_id","lease_expires_at_epoch_ms"}. */
    fun leases(): List<JsonObject> = synchronized(lock) { leases.map { it.toStateJson() } }

    /** Field-test uploads: {"upload_id","request_id","payload_sha256","received_at_epoch_ms","body":{…}}. */
    fun fieldTestUploads(): List<JsonObject> = synchronized(lock) { fieldTestUploads.toList() }

    /** Gateway sync posts: {"received_at_epoch_ms","body":{…as sent}}. */
    fun gatewaySyncs(): List<JsonObject> = synchronized(lock) { gatewaySyncs.toList() }

    /** Pull items a pull by [nodeId] would hand on now (addressed to it, unexpired, not receipted). */
    fun pendingFor(nodeId: String): List<JsonObject> = synchronized(lock) {
        pending(nodeId, nodeId, null, System.currentTimeMillis()).map { it.item }
    }

    /** Everything above in one object, as GET /operator/state answers it. */
    fun state(): JsonObject = synchronized(lock) {
        buildJsonObject {
            put("records", JsonArray(records.map { it.toStateJson() }))
            put("receipts", JsonArray(receipts.toList()))
            put("leases", JsonArray(leases.map { it.toStateJson() }))
            put("field_test_uploads", JsonArray(fieldTestUploads.toList()))
            put("gateway_syncs", JsonArray(gatewaySyncs.toList()))
        }
    }

    /** The next reply of any endpoint passes through [transform] once (for tests of a client's refusals). */
    fun alterNextReply(transform: (Reply) -> Reply) = synchronized(lock) { nextReplyTransform = transform }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.use { it.readNBytes(MAX_BODY_BYTES + 1) }
            if (body.size > MAX_BODY_BYTES) throw HttpFailure(413, "request body too large")
            synchronized(lock) { route(exchange, body) }
        } catch (failure: HttpFailure) {
            json(failure.status, buildJsonObject { put("ok", false); put("error", failure.message) })
        } catch (error: IllegalArgumentException) {
            json(400, buildJsonObject { put("ok", false); put("error", error.message ?: "bad request") })
        } catch (error: Exception) {
            json(500, buildJsonObject { put("ok", false); put("error", error.toString()) })
        }
        val sent = synchronized(lock) { nextReplyTransform.also { nextReplyTransform = null } }?.invoke(reply) ?: reply
        val bytes = sent.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", sent.contentType)
        exchange.sendResponseHeaders(sent.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Reply {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (path !in setOf(MAILBOX_PATH, FIELD_TEST_UPLOAD_PATH, GATEWAY_SYNC_PATH, OPERATOR_MISSIONS_PATH, OPERATOR_STATE_PATH)) {
            throw HttpFailure(404, "no such endpoint: $path")
        }
        if (method != (if (path == OPERATOR_STATE_PATH) "GET" else "POST")) throw HttpFailure(405, "$method is not allowed on $path")
        return when (path) {
            MAILBOX_PATH -> mailbox(exchange, parseObject(body))
            FIELD_TEST_UPLOAD_PATH -> fieldTestUpload(body)
            GATEWAY_SYNC_PATH -> gatewaySync(parseObject(body))
            OPERATOR_MISSIONS_PATH -> operatorMission(parseObject(body))
            else -> json(200, state())
        }
    }

    // ---- Simple V1 mailbox ----

    private fun mailbox(exchange: HttpExchange, request: JsonObject): Reply {
        exchange.requestHeaders.getFirst("X-AlvoRa-Protocol")?.let {
            if (it != PROTOCOL) throw HttpFailure(400, "X-AlvoRa-Protocol must be $PROTOCOL")
        }
        if (apiKey != null && exchange.requestHeaders.getFirst("X-AlvoRa-Key") != apiKey) {
            throw HttpFailure(401, "missing or wrong X-AlvoRa-Key")
        }
        require(request.optStr("protocol") == PROTOCOL) { "protocol must be $PROTOCOL" }
        val action = request.str("action")
        val nodeId = request.identifier("node_id")
        val requestId = request.str("request_id")
        val gatewayNodeId = request.optStr("gateway_node_id")
        require(gatewayNodeId == null || gatewayNodeId == nodeId) { "gateway_node_id must equal node_id" }
        val now = System.currentTimeMillis()
        val fields = when (action) {
            "hello" -> hello(request, nodeId, now)
            "upload" -> upload(request, nodeId, now)
            "pull" -> pull(request, nodeId, now)
            "receipt" -> receipt(request, nodeId, now)
            else -> throw IllegalArgumentException("unknown action $action")
        }
        return json(200, buildJsonObject {
            put("ok", true)
            put("protocol", PROTOCOL)
            put("action", action)
            put("request_id", requestId)
            put("node_id", nodeId)
            put("gateway_node_id", nodeId)
            request.optStr("cluster_id")?.let { put("cluster_id", it) }
            put("server_time_epoch_ms", now)
            fields.forEach { (key, value) -> put(key, value) }
        })
    }

    private fun hello(request: JsonObject, nodeId: String, now: Long): JsonObject {
        val bootId = request.identifier("gateway_boot_id")
        val generation = request.long("lease_generation")
        require(generation in 0L..9_007_199_254_740_991L) { "lease_generation out of range" }
        // The client accepts lifetimes of 10..120 s; a request outside that range is clamped into it.
        val lifetime = (request.optLong("requested_lease_ms") ?: 45_000L).coerceIn(10_000L, 120_000L)
        val lease = leases.firstOrNull { it.nodeId == nodeId && it.bootId == bootId && it.generation == generation }
            ?: Lease(nodeId, bootId, generation, randomHex(32), 0L).also { leases += it }
        lease.expiresAt = now + lifetime
        return buildJsonObject {
            put("lease_id", lease.leaseId)
            put("lease_generation", generation)
            put("lease_expires_at_epoch_ms", lease.expiresAt)
        }
    }

    private fun requireLease(request: JsonObject, nodeId: String, now: Long) {
        val leaseId = request.str("lease_id")
        val lease = leases.firstOrNull { it.leaseId == leaseId && it.nodeId == nodeId }
            ?: throw HttpFailure(409, "unknown lease for node $nodeId")
        if (lease.expiresAt <= now) throw HttpFailure(409, "lease has expired")
    }

    private fun upload(request: JsonObject, nodeId: String, now: Long): JsonObject {
        requireLease(request, nodeId, now)
        val items = request.array("items").map { it as? JsonObject ?: throw IllegalArgumentException("items must be objects") }
        val itemIds = items.map { it.str("item_id") }
        require(itemIds.toSet().size == itemIds.size) { "item_id repeats" }
        val results = items.map { item ->
            val itemId = item.str("item_id")
            val outcome = try {
                storeUpload(item, nodeId, now)
            } catch (error: IllegalArgumentException) {
                Triple("rejected", "invalid_item", error.message)
            }
            buildJsonObject {
                put("item_id", itemId)
                put("status", outcome.first)
                if (outcome.first == "rejected") {
                    put("reason", outcome.second)
                    outcome.third?.let { put("detail", it.take(512)) }
                } else {
                    val stored = records.first { it.recordId == item.str("record_id") }
                    if (endpointCanonical(stored.item.str("final_destination_node_id")) == SERVER) {
                        put("server_fact", serverFact(itemId, stored))
                    }
                }
            }
        }
        return buildJsonObject { put("results", JsonArray(results)) }
    }

    /** Checks one upload item and keeps it; answers (status, reason, detail). */
    private fun storeUpload(item: JsonObject, uploader: String, now: Long): Triple<String, String, String?> {
        val recordId = item.identifier("record_id")
        val contentHash = item.str("content_hash")
        val recordType = item.str("record_type")
        if (recordType !in RECORD_TYPES) return Triple("rejected", "unknown_record_type", recordType)
        val origin = item.identifier("origin_node_id")
        val destinationWire = item.str("final_destination_node_id")
        val payload = Base64.getDecoder().decode(item.str("canonical_body_b64"))
        val createdAt = item.long("created_at_epoch_ms")
        val expiresAt = item.long("expires_at_epoch_ms")
        val maxHops = item.long("max_hops")
        require(maxHops in 1..64) { "max_hops must be in 1..64" }
        val originSequence = item.optLong("origin_sequence")
        require(expiresAt > createdAt) { "expiry must follow creation" }
        if (expiresAt <= now) return Triple("rejected", "expired", null)
        val isMission = recordType == "mission" || recordType == "mission_event"
        val missionId = item.optStr("mission_id")
        val missionRevision = item.optLong("mission_revision")
        require(isMission == (missionId != null && missionRevision != null)) {
            "mission_id and mission_revision go with mission records only"
        }
        val expected = recordHash(
            recordId, origin, endpointCanonical(destinationWire), recordType,
            createdAt, expiresAt, maxHops.toInt(), originSequence, payload,
        )
        if (expected != contentHash) return Triple("rejected", "content_hash_mismatch", "expected $expected")
        records.firstOrNull { it.recordId == recordId }?.let { existing ->
            return if (existing.contentHash == contentHash) Triple("duplicate", "", null)
            else Triple("rejected", "record_conflict", "record id already holds other content")
        }
        val stored = buildJsonObject {
            put("item_id", recordId)
            put("record_id", recordId)
            put("content_hash", contentHash)
            put("record_type", recordType)
            put("origin_node_id", origin)
            put("final_destination_node_id", destinationWire)
            put("canonical_body_b64", item.str("canonical_body_b64"))
            put("created_at_epoch_ms", createdAt)
            put("expires_at_epoch_ms", expiresAt)
            put("max_hops", maxHops)
            originSequence?.let { put("origin_sequence", it) }
            if (isMission) {
                put("mission_id", missionId)
                put("mission_revision", missionRevision)
            }
            put("server_sequence", nextSequence)
            // The upload's mission fields are kept for the operator view; pulls leave them out.
            item["mission"]?.let { put("mission", it) }
        }
        records += Stored(nextSequence++, stored, uploader, now)
        return Triple("accepted", "", null)
    }

    private fun serverFact(itemId: String, stored: Stored): JsonObject {
        val item = stored.item
        val origin = item.str("origin_node_id")
        val missionId = item.optStr("mission_id")
        val missionRevision = item.optLong("mission_revision")
        return buildJsonObject {
            put("item_id", itemId)
            put("fact_type", "server_accepted")
            put(
                "receipt_id",
                receiptId("server_accepted", stored.recordId, stored.contentHash, SERVER, "NODE:$origin", missionId, missionRevision),
            )
            put("record_id", stored.recordId)
            put("content_hash", stored.contentHash)
            put("issuer_node_id", SERVER)
            put("intended_recipient_node_id", nodeWire(origin))
            put("committed_at_epoch_ms", stored.receivedAt)
            if (missionId != null) {
                put("mission_id", missionId)
                put("mission_revision", missionRevision)
            }
        }
    }

    private fun pull(request: JsonObject, nodeId: String, now: Long): JsonObject {
        requireLease(request, nodeId, now)
        // without a destination filter a gateway's pull hands on items for every node (it carries them on)
        val destination = request.optStr("destination_node_id")
        val limit = (request.optLong("limit") ?: 24L).coerceIn(1L, 24L).toInt()
        val after = request.optLong("cursor_sequence") ?: request.optStr("cursor")?.toLongOrNull()
        val page = pending(nodeId, destination, after, now).take(limit)
        return buildJsonObject {
            put("items", JsonArray(page.map { stored -> JsonObject(stored.item - "mission") }))
            put("cursor_is_optimization_only", true)
            val next = page.lastOrNull()?.sequence ?: after
            next?.let {
                put("next_cursor", it.toString())
                put("next_cursor_sequence", it)
            }
        }
    }

    private fun pending(nodeId: String, destination: String?, after: Long?, now: Long): List<Stored> =
        records.filter { stored ->
            endpointCanonical(stored.item.str("final_destination_node_id")).let {
                if (destination == null) it.startsWith("NODE:") else it == "NODE:$destination"
            } &&
                stored.item.long("expires_at_epoch_ms") > now &&
                nodeId !in stored.receiptedBy && (destination ?: nodeId) !in stored.receiptedBy &&
                (after == null || stored.sequence > after)
        }

    private fun receipt(request: JsonObject, nodeId: String, now: Long): JsonObject {
        requireLease(request, nodeId, now)
        val sent = request.array("receipts").map { it as? JsonObject ?: throw IllegalArgumentException("receipts must be objects") }
        val ids = sent.map { it.str("receipt_id") }
        require(ids.toSet().size == ids.size) { "receipt_id repeats" }
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<JsonObject>()
        sent.forEach { receipt ->
            val receiptId = receipt.str("receipt_id")
            val reason = try {
                val factType = receipt.str("fact_type")
                when {
                    factType == "server_accepted" -> "server_accepted_is_server_only"
                    factType !in FACT_TYPES -> "unknown_fact_type"
                    receiptId != receiptId(
                        factType, receipt.identifier("record_id"), receipt.str("content_hash"),
                        receipt.identifier("issuer_node_id"), endpointCanonical(receipt.str("intended_recipient_node_id")),
                        receipt.optStr("mission_id"), receipt.optLong("mission_revision"),
                    ) -> "receipt_id_mismatch"
                    receipt.long("committed_at_epoch_ms") <= 0 -> "invalid_commit_time"
                    else -> null
                }
            } catch (error: IllegalArgumentException) {
                "invalid_receipt"
            }
            if (reason != null) {
                rejected += buildJsonObject { put("receipt_id", receiptId); put("reason", reason) }
                return@forEach
            }
            accepted += receiptId
            if (receipts.none { it.str("node_id") == nodeId && (it["receipt"] as JsonObject).str("receipt_id") == receiptId }) {
                receipts += buildJsonObject {
                    put("node_id", nodeId)
                    put("received_at_epoch_ms", now)
                    put("receipt", receipt)
                }
            }
            records.filter { it.recordId == receipt.str("record_id") && it.contentHash == receipt.str("content_hash") }
                .forEach { it.receiptedBy += nodeId; it.receiptedBy += receipt.str("issuer_node_id") }
        }
        return buildJsonObject {
            put("accepted_receipt_ids", buildJsonArray { accepted.forEach { add(JsonPrimitive(it)) } })
            put("rejected_receipts", JsonArray(rejected))
        }
    }

    // ---- prototype endpoints ----

    private fun fieldTestUpload(body: ByteArray): Reply {
        val request = parseObject(body)
        val requestId = request.str("request_id")
        val sessions = request.array("sessions")
        val events = request.array("events")
        val payloadHash = sha256Hex(body)
        val previous = fieldTestUploads.firstOrNull { it.str("request_id") == requestId }
        if (previous != null && previous.str("payload_sha256") != payloadHash) {
            throw HttpFailure(409, "request_id $requestId was uploaded with other content")
        }
        val uploadId = previous?.str("upload_id") ?: "FTU-${payloadHash.take(32)}"
        if (previous == null) {
            fieldTestUploads += buildJsonObject {
                put("upload_id", uploadId)
                put("request_id", requestId)
                put("payload_sha256", payloadHash)
                put("received_at_epoch_ms", System.currentTimeMillis())
                put("body", request)
            }
        }
        return json(200, buildJsonObject {
            put("ok", true)
            put("request_id", requestId)
            put("upload_id", uploadId)
            put("payload_sha256", payloadHash)
            put("duplicate_upload", previous != null)
            put("counts", buildJsonObject {
                put("sessions_received", sessions.size)
                put("events_received", events.size)
            })
        })
    }

    private fun gatewaySync(request: JsonObject): Reply {
        val probes = (request["field_test_probes"] as? JsonArray).orEmpty().map {
            it as? JsonObject ?: throw IllegalArgumentException("field_test_probes must be objects")
        }
        val acks = probes.map { probe ->
            val sessionId = probe.str("session_id")
            val packetId = probe.str("packet_id")
            val payloadHash = probe.str("payload_hash").lowercase()
            buildJsonObject {
                put("sequence", probe.long("sequence"))
                put("packet_id", packetId)
                put("session_id", sessionId)
                put("payload_hash", payloadHash)
                put("gateway_node_id", probe.optStr("gateway_node_id") ?: request.str("gateway_node_id"))
                put("route_trace", probe.str("route_trace"))
                put("server_receipt_id", "FTSR-" + sha256Hex("$sessionId|$packetId|$payloadHash".toByteArray()).take(32))
            }
        }
        gatewaySyncs += buildJsonObject {
            put("received_at_epoch_ms", System.currentTimeMillis())
            put("body", request)
        }
        return json(200, buildJsonObject {
            put("ok", true)
            put("received", true)
            put("field_test_acks", JsonArray(acks))
        })
    }

    private fun operatorMission(request: JsonObject): Reply {
        val item = queueMission(
            rescueNodeId = request.str("rescue_node_id"),
            helpNodeId = request.str("help_node_id"),
            helpLatitude = request.double("help_lat"),
            helpLongitude = request.double("help_lon"),
            helpAccuracyMeters = request.optDouble("help_accuracy_m") ?: 25.0,
            helpLocationAtEpochMillis = request.optLong("help_location_at_epoch_ms"),
            missionId = request.optStr("mission_id"),
            revision = (request.optLong("revision") ?: 1L).toInt(),
            priority = request.optStr("priority") ?: "high",
            sourceSosId = request.optStr("source_sos_id") ?: "operator",
            ttlMillis = request.optLong("ttl_ms") ?: (24L * 60L * 60_000L),
            maxHops = (request.optLong("max_hops") ?: 8L).toInt(),
        )
        return json(201, buildJsonObject { put("ok", true); put("record", item) })
    }

    // ---- helpers ----

    private fun nodeWire(nodeId: String) = if (canonicalNodeEndpoints) "NODE:$nodeId" else nodeId

    private fun Stored.toStateJson() = buildJsonObject {
        put("server_sequence", sequence)
        put("uploaded_by_node_id", uploadedBy)
        put("received_at_epoch_ms", receivedAt)
        put("receipted_by", buildJsonArray { receiptedBy.forEach { add(JsonPrimitive(it)) } })
        put("item", item)
    }

    private fun Lease.toStateJson() = buildJsonObject {
        put("node_id", nodeId)
        put("gateway_boot_id", bootId)
        put("lease_generation", generation)
        put("lease_id", leaseId)
        put("lease_expires_at_epoch_ms", expiresAt)
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private class HttpFailure(val status: Int, override val message: String) : RuntimeException(message)

    companion object {
        const val MAILBOX_PATH = "/alvora_gateway/api/simple_v1_sync.php"
        const val FIELD_TEST_UPLOAD_PATH = "/alvora_field_test/api/upload.php"
        const val GATEWAY_SYNC_PATH = "/alvora_gateway/api/sync.php"
        const val OPERATOR_MISSIONS_PATH = "/operator/missions"
        const val OPERATOR_STATE_PATH = "/operator/state"
        const val PROTOCOL = "alvora-c2r-simple-v1"
        private const val SERVER = "SERVER"
        private const val MAX_BODY_BYTES = 4 * 1024 * 1024
        private val RECORD_TYPES = setOf(
            "direct_message", "cluster_message", "sos", "resource", "profile", "delivery_evidence",
            "mission", "mission_event", "bulletin", "command", "receipt",
        )
        private val FACT_TYPES = setOf("relay_stored", "destination_stored", "read", "server_accepted", "mission_event")
        private val strictJson = Json { isLenient = false }

        /**
         * Starts the stand-in on [host] (default 127.0.0.1):[port] (0 = any free port). With [apiKey] set, mailbox
         * calls must send it as X-AlvoRa-Key. Node endpoints the server writes (a queued mission's
         * final destination, a server fact's recipient) use the bare node id, or "NODE:<id>" with
         * [canonicalNodeEndpoints]; it reads either form.
         */
        fun start(port: Int = 0, apiKey: String? = null, canonicalNodeEndpoints: Boolean = false, host: String? = null): CommandCenterStandIn {
            val server = HttpServer.create(InetSocketAddress(host?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress(), port), 0)
            val standIn = CommandCenterStandIn(server, apiKey, canonicalNodeEndpoints)
            server.createContext("/") { exchange ->
                try {
                    standIn.handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            return standIn
        }

        private fun json(status: Int, body: JsonObject) = Reply(status, "application/json; charset=utf-8", body.toString())

        private fun parseObject(body: ByteArray): JsonObject = try {
            strictJson.parseToJsonElement(body.toString(Charsets.UTF_8)) as? JsonObject
        } catch (error: Exception) {
            null
        } ?: throw IllegalArgumentException("body must be a JSON object")

        private fun JsonObject.optStr(key: String): String? = when (val value = this[key]) {
            null, JsonNull -> null
            is JsonPrimitive -> if (value.isString) value.content else throw IllegalArgumentException("$key must be a string")
            else -> throw IllegalArgumentException("$key must be a string")
        }

        private fun JsonObject.str(key: String): String =
            optStr(key)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("$key is required")

        private fun JsonObject.identifier(key: String): String =
            str(key).also { require(isIdentifier(it)) { "$key is not an identifier" } }

        private fun JsonObject.optLong(key: String): Long? = when (val value = this[key]) {
            null, JsonNull -> null
            is JsonPrimitive -> value.takeIf { !it.isString }?.content?.toLongOrNull()
                ?: throw IllegalArgumentException("$key must be an integer")
            else -> throw IllegalArgumentException("$key must be an integer")
        }

        private fun JsonObject.long(key: String): Long = optLong(key) ?: throw IllegalArgumentException("$key is required")

        private fun JsonObject.optDouble(key: String): Double? = when (val value = this[key]) {
            null, JsonNull -> null
            is JsonPrimitive -> value.takeIf { !it.isString }?.content?.toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: throw IllegalArgumentException("$key must be a number")
            else -> throw IllegalArgumentException("$key must be a number")
        }

        private fun JsonObject.double(key: String): Double = optDouble(key) ?: throw IllegalArgumentException("$key is required")

        private fun JsonObject.array(key: String): JsonArray =
            this[key] as? JsonArray ?: throw IllegalArgumentException("$key must be an array")

        private fun isIdentifier(value: String) =
            value.length in 1..160 && value.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in ".:_-" }

        /** "SERVER" stays; "NODE:<id>" stays; a bare node id becomes "NODE:<id>". */
        private fun endpointCanonical(wire: String): String =
            if (wire == SERVER || wire.startsWith("NODE:")) wire else "NODE:$wire"

        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Receipt id of a delivery fact: SHA-256 of the identity fields joined with "|". */
        private fun receiptId(
            factType: String, recordId: String, contentHash: String, issuer: String,
            recipientCanonical: String, missionId: String?, missionRevision: Long?,
        ): String = sha256Hex(
            listOf(factType, recordId, contentHash, issuer, recipientCanonical, missionId.orEmpty(), missionRevision?.toString().orEmpty())
                .joinToString("|").toByteArray(Charsets.UTF_8),
        )

        /** Content hash of a Simple V1 record: SHA-256 over its canonical big-endian byte layout. */
        private fun recordHash(
            recordId: String, origin: String, destinationCanonical: String, recordType: String,
            createdAt: Long, expiresAt: Long, maxHops: Int, originSequence: Long?, payload: ByteArray,
        ): String {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                fun lp(value: String) = value.toByteArray(Charsets.UTF_8).let { out.writeInt(it.size); out.write(it) }
                lp("alvora-c2r-simple-v1-record")
                out.writeInt(1)
                lp(recordId)
                lp(origin)
                lp(destinationCanonical)
                lp(recordType)
                out.writeLong(createdAt)
                out.writeLong(expiresAt)
                out.writeInt(maxHops)
                out.writeBoolean(originSequence != null)
                originSequence?.let { out.writeLong(it) }
                out.writeInt(payload.size)
                out.write(payload)
            }
            return sha256Hex(bytes.toByteArray())
        }

        private fun fixed(value: Double, places: Int) = "%.${places}f".format(Locale.US, if (value == 0.0) 0.0 else value)
    }
}

/** Starts the stand-in on the port given as the first argument (default 8765; 0 = any), bound to the
 *  host given as the second (default 127.0.0.1; 10.77.0.1 for stubs/two-nodes.sh), and prints its URLs. */
fun main(args: Array<String>) {
    val standIn = CommandCenterStandIn.start(args.firstOrNull()?.toInt() ?: 8765, host = args.getOrNull(1))
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Command-center stand-in on ${standIn.baseUrl}")
    println("  mailbox (POST)           ${standIn.mailboxUrl}")
    println("  field-test upload (POST) ${standIn.fieldTestUploadUrl}")
    println("  gateway sync (POST)      ${standIn.gatewaySyncUrl}")
    println("  queue a mission (POST)   ${standIn.operatorMissionsUrl}")
    println("  server state (GET)       ${standIn.operatorStateUrl}")
}
