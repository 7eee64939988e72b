package com.alvora.c2r.platform

import com.alvora.c2r.stubs.CommandCenterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: a coroutine failure outside it makes kotlinx.coroutines probe android.os.Build on
// the plain class path (android-all), which breaks that class for every later test in the JVM.
@RunWith(RobolectricTestRunner::class)
class PrototypeFieldTestUploadClientTest {
    private val standIn = CommandCenterStandIn.start()
    /**
     * The counts match the payload: one session and two events.
     */
    private val batch = PrototypeFieldTestUploadBatch(
        requestId = "ftu-1",
        payloadJson = """{"request_id":"ftu-1","sessions":[{"session_id":"s-1"}],"events":[{"seq":1},{"seq":2}]}""",
        sessionCount = 1,
        eventCount = 2,
    )

    @After
    fun stop() = standIn.stop()

    @Test
    fun uploadsABatchAndChecksItsReceipt(): Unit = runBlocking {
        val client = PrototypeFieldTestUploadClient(standIn.fieldTestUploadUrl)
        val receipt = client.upload(batch)
        assertEquals("ftu-1", receipt.requestId)
        assertEquals(2, receipt.eventCount)
        assertFalse(receipt.duplicateUpload)
        assertEquals(receipt.payloadSha256, standIn.fieldTestUploads().single()["payload_sha256"].toString().trim('"'))
        // Sending the same request id with the same content again succeeds and is flagged as a
        // duplicate.
        assertTrue(client.upload(batch).duplicateUpload)
        // The server refuses other content under the same request id.
        val conflict = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { client.upload(batch.copy(payloadJson = batch.payloadJson.replace("s-1", "s-2"))) }
        }
        // The server's 409 status surfaces as an IllegalArgumentException whose message starts
        // with the status.
        assertTrue(conflict.message!!.startsWith("field-test upload HTTP 409"))
    }

    @Test
    fun receiptMustEchoRequestHashAndCounts() {
        // With its defaults, this builds a receipt that matches the batch; each case below
        // overrides one field.
        fun receipt(requestId: String = "ftu-1", payloadHash: String = sha(batch.payloadJson), events: Int = 2) =
            """{"ok":true,"request_id":"$requestId","payload_sha256":"$payloadHash","counts":{"sessions_received":1,"events_received":$events}}"""
        // An upper-case hex hash is accepted, so the hash comparison ignores case.
        assertEquals(2, PrototypeFieldTestUploadClient.validateReceipt(batch, receipt(payloadHash = sha(batch.payloadJson).uppercase())).eventCount)
        // A wrong request id, a wrong hash, a wrong event count, and ok:false each throw
        // IllegalArgumentException.
        listOf(
            receipt(requestId = "ftu-2"),
            receipt(payloadHash = "0".repeat(64)),
            receipt(events = 3),
            """{"ok":false,"error":"quota"}""",
        ).forEach { body ->
            assertThrows(body, IllegalArgumentException::class.java) {
                PrototypeFieldTestUploadClient.validateReceipt(batch, body)
            }
        }
        // A receipt that lacks the counts object throws IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) {
            PrototypeFieldTestUploadClient.validateReceipt(batch, """{"ok":true,"request_id":"ftu-1","payload_sha256":"${sha(batch.payloadJson)}"}""")
        }
    }

    /**
     * Lowercase hex SHA-256 of the payload's UTF-8 bytes.
     */
    private fun sha(text: String) = java.security.MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
