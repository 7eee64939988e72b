/*
 * Runs SimpleV1ServerMailboxClient over HTTP against a local mailbox server that can queue
 * missions, record receipts and rewrite its next reply. The first test walks the normal order of
 * calls: hello for a lease, upload records under it, pull what is held, then submit receipts so
 * that receipted items stop coming back. The other tests rewrite single replies and check that the
 * client throws SimpleV1MailboxProtocolException or SimpleV1MailboxHttpException when an answer
 * does not match what was asked or sent. They also check that a refused answer leaves the server's
 * state usable for the next call.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.Reply
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: a coroutine failure outside it makes kotlinx.coroutines probe android.os.Build on
// the plain class path (android-all), which breaks that class for every later test in the JVM.
@RunWith(RobolectricTestRunner::class)
class SimpleV1ServerMailboxClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and client, and
     * stop() shuts that server down afterwards.
     */
    private val standIn = CommandCenterStandIn.start()
    private val gateway = NodeId("gateway-1")
    private val client = SimpleV1ServerMailboxClient(gateway, "boot-1", endpoint = standIn.mailboxUrl)

    @After
    fun stop() = standIn.stop()

    /**
     * Records go from the gateway to the given destination, created at the current wall-clock time
     * and expiring one hour later.
     */
    private fun record(id: String, type: RecordType, destination: OperationalEndpoint) = System.currentTimeMillis().let { now ->
        SimpleV1RecordCanonicalV1.create(
            RecordId(id), gateway, destination, type, "body of $id".toByteArray(),
            EpochMillis(now), EpochMillis(now + 3_600_000), 8, null,
        )
    }

    /** Rewrites one top-level field of the stand-in's next answer. */
    private fun alterNext(key: String, value: (JsonObject) -> JsonElement) = standIn.alterNextReply { reply ->
        val body = Json.parseToJsonElement(reply.body).jsonObject
        // Adding the pair to the map replaces the existing key, so only that field changes and the
        // rest of the reply stays as the server built it.
        reply.copy(body = JsonObject(body + (key to value(body))).toString())
    }

    @Test
    fun helloUploadPullAndReceiptRoundTrip(): Unit = runBlocking {
        val lease = client.hello(leaseGeneration = 1)
        // A second hello for the same generation returns the same lease id.
        assertEquals(lease.leaseId, client.hello(leaseGeneration = 1).leaseId)

        val sos = record("sos-1", RecordType.SOS, OperationalEndpoint.Server)
        val message = record("msg-1", RecordType.DIRECT_MESSAGE, OperationalEndpoint.Node(NodeId("peer-3")))
        val upload = client.upload(lease, listOf(SimpleV1MailboxUploadItem("sos-1", sos), SimpleV1MailboxUploadItem("msg-1", message)))
        // Acceptance is reported by the caller-chosen item ids, not by record ids.
        assertEquals(setOf("sos-1", "msg-1"), upload.acceptedItemIds)
        val fact = upload.serverAcceptedFacts.getValue("sos-1").fact
        assertEquals(DeliveryFactType.SERVER_ACCEPTED, fact.factType)
        // The server's fact names the uploading gateway as intended recipient, and only the SOS,
        // which is addressed to the server, gets one.
        assertEquals(OperationalEndpoint.Node(gateway), fact.intendedRecipient)
        assertNull(upload.serverAcceptedFacts["msg-1"])

        // With the destination filter, the pull returns only the message for peer-3.
        assertEquals(listOf(message), client.pull(lease, destinationNodeId = NodeId("peer-3")).items.map { it.record })
        standIn.queueMission(rescueNodeId = gateway.value, helpNodeId = "victim-9", helpLatitude = 14.6, helpLongitude = 121.0)
        // Without a destination filter the gateway's pull also hands on msg-1 for peer-3.
        val mission = client.pull(lease).items.single { it.record.recordType == RecordType.MISSION }
        assertEquals(RecordType.MISSION, mission.record.recordType)
        // Missions carry a revision, which the receipt below quotes.
        assertNotNull(mission.missionRevision)
        // Not receipted yet, so the next pull hands it on again.
        assertEquals(mission, client.pull(lease).items.single { it.record.recordType == RecordType.MISSION })

        // A DESTINATION_STORED fact issued by the gateway toward the server, bound to the
        // mission's record id, content hash and revision.
        val stored = DeliveryFact.create(
            DeliveryFactType.DESTINATION_STORED, mission.record.recordId, mission.record.contentHash, gateway,
            OperationalEndpoint.Server, mission.missionRevision, EpochMillis(System.currentTimeMillis()),
        )
        val receipts = client.submitReceipts(lease, listOf(SimpleV1MailboxReceiptItem(mission.itemId, stored)))
        // The receipt is accepted under its own receipt id, and the server stores it with that
        // same id.
        assertEquals(setOf(stored.receiptId.value), receipts.acceptedReceiptIds)
        assertEquals(stored.receiptId.value, standIn.receipts().single()["receipt"]!!.jsonObject["receipt_id"].let { (it as JsonPrimitive).content })
        // After the receipt the mission is gone and only the unreceipted message remains.
        assertEquals(listOf(message), client.pull(lease).items.map { it.record })
    }

    @Test
    fun refusesBadResponses(): Unit = runBlocking {
        // Each transform spoils one part of the next hello reply: the request id, the body format,
        // the content type, the ok flag and the node id.
        val cases: List<Pair<(Reply) -> Reply, Class<out Exception>>> = listOf(
            { r: Reply -> r.copy(body = r.body.replace(Regex("\"request_id\":\"[0-9a-f]{64}\""), "\"request_id\":\"${"0".repeat(64)}\"")) } to
                SimpleV1MailboxProtocolException::class.java,
            { r: Reply -> r.copy(body = "<html>busy</html>") } to SimpleV1MailboxProtocolException::class.java,
            { r: Reply -> r.copy(contentType = "text/html") } to SimpleV1MailboxProtocolException::class.java,
            { r: Reply -> r.copy(body = r.body.replace("\"ok\":true", "\"ok\":false")) } to SimpleV1MailboxProtocolException::class.java,
            { r: Reply -> r.copy(body = r.body.replace("\"node_id\":\"gateway-1\"", "\"node_id\":\"gateway-2\"")) } to
                SimpleV1MailboxProtocolException::class.java,
        )
        cases.forEach { (transform, type) ->
            standIn.alterNextReply(transform)
            val error = runCatching { client.hello(leaseGeneration = 1) }.exceptionOrNull()
            // The class must match exactly, so a subclass would fail here.
            assertEquals(type, error?.javaClass)
        }
        standIn.alterNextReply { r -> r.copy(status = 503, body = "{\"ok\":false,\"error\":\"down\"}") }
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
        val http = assertThrows(SimpleV1MailboxHttpException::class.java) { runBlocking { client.hello(1) } }
        assertEquals(503, http.statusCode)
        // The HTTP error keeps the status code and the server's error text.
        assertTrue(http.message!!.contains("down"))

        // Lease lifetime outside 10..120 s, a generation other than the one asked for, or an
        // already expired lease.
        listOf<(JsonObject) -> Long>(
            { it.long("server_time_epoch_ms") + 5_000 },
            { it.long("server_time_epoch_ms") + 121_000 },
            { it.long("server_time_epoch_ms") },
        ).forEach { expiry ->
            alterNext("lease_expires_at_epoch_ms") { JsonPrimitive(expiry(it)) }
            // Each expiry is computed from the reply's own server_time_epoch_ms, so the lifetimes
            // of 5 s, 121 s and 0 s are measured on the server's clock.
            assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.hello(1) } }
        }
        alterNext("lease_generation") { JsonPrimitive(2) }
        // The reply claims generation 2 for a request for generation 1.
        assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.hello(1) } }
    }

    @Test
    fun uploadAndPullAnswersMustMatchWhatWasSentAndHeld(): Unit = runBlocking {
        // The lease from this hello is reused for every upload and pull below, including those
        // after refused replies.
        val lease = client.hello(1)
        val items = listOf("sos-2", "sos-3").map { SimpleV1MailboxUploadItem(it, record(it, RecordType.SOS, OperationalEndpoint.Server)) }
        // An answer that leaves out one item, or whose server fact is not the deterministic one.
        alterNext("results") { JsonArray((it["results"] as JsonArray).take(1)) }
        // Two items are sent but only one result comes back.
        assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.upload(lease, items) } }
        standIn.alterNextReply { r -> r.copy(body = r.body.replace("\"fact_type\":\"server_accepted\"", "\"fact_type\":\"relay_stored\"")) }
        // A server fact of any type other than server_accepted is refused.
        assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.upload(lease, items) } }
        // A server fact for a record that is not addressed to the server.
        val message = SimpleV1MailboxUploadItem("msg-2", record("msg-2", RecordType.DIRECT_MESSAGE, OperationalEndpoint.Node(gateway)))
        // The fact is well formed, issued by SERVER toward the gateway, but msg-2 is addressed to
        // the gateway node rather than the server.
        val fact = DeliveryFact.create(
            DeliveryFactType.SERVER_ACCEPTED, message.record.recordId, message.record.contentHash, NodeId("SERVER"),
            OperationalEndpoint.Node(gateway), null, EpochMillis(System.currentTimeMillis()),
        )
        alterNext("results") { JsonArray(listOf(JsonObject(mapOf("item_id" to JsonPrimitive("msg-2"), "status" to JsonPrimitive("accepted"), "server_fact" to fact.toJson("msg-2"))))) }
        assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.upload(lease, listOf(message)) } }

        // A pulled record whose bytes do not match its content hash.
        assertEquals(setOf("msg-2"), client.upload(lease, listOf(message)).acceptedItemIds)
        alterNext("items") { body ->
            val item = (body["items"] as JsonArray).single().jsonObject
            JsonArray(listOf(JsonObject(item + ("canonical_body_b64" to JsonPrimitive("dGFtcGVyZWQ=")))))
        }
        // The body is swapped for other base64 text, so the decoded bytes no longer match the
        // record's content hash.
        assertThrows(SimpleV1MailboxProtocolException::class.java) { runBlocking { client.pull(lease) } }
        // The refused pull leaves the item held, so the next, unaltered pull returns it.
        assertEquals(message.record, client.pull(lease).items.single().record)
    }

    /**
     * Reads a JSON number field as a Long through its text content.
     */
    private fun JsonObject.long(key: String) = (this[key] as JsonPrimitive).content.toLong()

    /**
     * Serializes a fact in the shape of a reply's server_fact, with every field a string except
     * committed_at_epoch_ms, which is a number.
     */
    private fun DeliveryFact.toJson(itemId: String) = JsonObject(
        mapOf(
            "item_id" to itemId, "fact_type" to factType.wireValue, "receipt_id" to receiptId.value,
            "record_id" to recordId.value, "content_hash" to contentHash.value, "issuer_node_id" to issuerNodeId.value,
            "intended_recipient_node_id" to gateway.value,
        ).mapValues { JsonPrimitive(it.value) } + ("committed_at_epoch_ms" to JsonPrimitive(committedAt.value)),
    )
}
