/*
 * Round-trips every Simple V1 frame family through SimpleV1WireCodec, both as a bare line and
 * through readFrame on a byte stream. It then shows which inputs decodeLine refuses: malformed
 * structure, non-canonical spellings, mismatched DATA bodies and oversized lines. Frames are built
 * through SimpleV1Fixtures, and the lines are edited as text. Each edit therefore changes one
 * field of an otherwise valid line, and a refusal points to that field. refused() can also require
 * a phrase in the error message, so the tests tell size checks from parse checks.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.A
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.B
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.data
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.fact
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.open
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.probe
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.record
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.session
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SimpleV1WireCodecTest {
    private val recordData = data(record())
    /**
     * A fact about B's record, issued by A back to B, carried under work-2.
     */
    private val factData = data(fact(record(from = B, to = A), issuer = A, to = B), workId = "work-2")
    private val probeData = data(probe(), workId = "work-3", layer = SimpleV1MessageLayer.D)

    /**
     * encode ends each line with a single LF, which decodeLine must not be given.
     */
    private fun line(frame: SimpleV1Frame) = SimpleV1WireCodec.encode(frame).dropLast(1)

    /**
     * The default empty reason matches any message, so such calls check only that the line is
     * refused.
     */
    private fun refused(line: String, reason: String = "") {
        val error = assertThrows(IllegalArgumentException::class.java) { SimpleV1WireCodec.decodeLine(line) }
        assertTrue(error.message, error.message.orEmpty().contains(reason))
    }

    @Test
    fun everyFrameFamilyDecodesToWhatWasEncoded() {
        val entries = listOf(recordData, factData, probeData).map { it.manifestEntry }
        val frames = listOf(
            open(A, B, offered = entries, accepted = emptyList()),
            recordData,
            factData,
            probeData,
            SimpleV1Acknowledgements.forCommittedRecord(recordData, fact(recordData.subject as SimpleV1Record)),
            SimpleV1Acknowledgements.forCommittedDeliveryFact(factData),
            SimpleV1Acknowledgements.forCommittedFieldProbe(probeData, "evidence-1"),
            SimpleV1CloseFrame(session, B, A, SimpleV1CloseStatus.ABORT, "peer-gone"),
            SimpleV1CloseFrame(session, A, B, SimpleV1CloseStatus.DONE),
        )
        for (frame in frames) {
            val encoded = SimpleV1WireCodec.encode(frame)
            // Exactly one LF, at the end, so a frame never spans lines.
            assertTrue(encoded.endsWith("\n") && encoded.count { it == '\n' } == 1)
            assertEquals(frame, SimpleV1WireCodec.decodeLine(encoded.dropLast(1)))
            // readFrame reads through the LF and decodes the same frame.
            assertEquals(frame, SimpleV1WireCodec.readFrame(ByteArrayInputStream(encoded.toByteArray())))
        }
        // The DATA body carries the subject's canonical bytes as two lower-case hex digits a byte.
        assertTrue(line(recordData).endsWith("|" + recordData.subject.canonicalBytes().joinToString("") { "%02x".format(it) }))
    }

    @Test
    fun malformedLinesAreRefused() {
        val close = line(SimpleV1CloseFrame(session, A, B, SimpleV1CloseStatus.DONE))
        // An extra prefix puts the wrong value in the version slot.
        refused("C2RS1$close") // version slot
        refused(close.replace("|CLOSE|", "|SHUT|")) // family
        refused(close.substringBeforeLast('|')) // field count
        refused(close.replace("|DONE|", "|OPEN|")) // status
        // A trailing CR is refused, so CRLF endings never decode.
        refused("$close\r")
        refused(close.replace("node-a", "nöde-a"))
        // The declared subject type must match the body's own type prefix.
        refused(line(recordData).replace("|RECORD|", "|FIELD_PROBE|")) // subject type against body
        val hexBody = line(recordData).substringAfterLast('|')
        // Hex must be lower case, and an odd digit count is refused (next line).
        refused(line(recordData).replace(hexBody, hexBody.uppercase()))
        refused(line(recordData).replace(hexBody, hexBody + "0"))
        assertThrows(IllegalArgumentException::class.java) {
            // readFrame needs the terminating LF, and end of stream without one is refused.
            SimpleV1WireCodec.readFrame(ByteArrayInputStream(close.toByteArray())) // no LF
        }
        assertThrows(IllegalArgumentException::class.java) {
            SimpleV1WireCodec.readFrame(ByteArrayInputStream("$close\r\n".toByteArray()))
        }
    }

    @Test
    fun dataWhoseBodyDoesNotMatchItsDeclaredSubjectIsRefused() {
        val other = record(payload = "other".toByteArray())
        val body = { frame: SimpleV1DataFrame -> line(frame).substringAfterLast('|') }
        // Same record ID, different content: the declared content hash no longer matches.
        refused(line(recordData).replace(body(recordData), body(data(other))))
        // A body re-labelled under another record ID is refused too.
        refused(line(recordData).replace("|rec-0001|", "|rec-0002|"))
    }

    @Test
    fun nonCanonicalLinesAreRefused() {
        val close = line(SimpleV1CloseFrame(session, A, B, SimpleV1CloseStatus.DONE))
        // Zero-padding a number is reported as a canonical-encoding failure, not as a parse
        // failure.
        refused(close.replace("|3|node-a|", "|03|node-a|"), "not canonically encoded")
        val entries = listOf(recordData, factData).map { it.manifestEntry }
        val sorted = line(open(A, B, offered = entries, accepted = emptyList()))
        // Field 19 holds the offered entries joined by ';', and they must appear in one fixed
        // order, so swapping them is refused.
        val (first, second) = sorted.split('|')[19].split(';')
        refused(sorted.replace("$first;$second", "$second;$first"), "not canonically encoded")
        // An empty accepted list is written as count 0 followed by the "-" sentinel, and leaving
        // out the sentinel is refused.
        refused(sorted.replace("|2|$first;$second|0|-", "|2|$first;$second|0|"), "sentinel")
        refused(sorted.replace("|2|$first;$second|", "|3|$first;$second|")) // count mismatch
    }

    @Test
    fun oversizedLinesAreRefused() {
        val close = line(SimpleV1CloseFrame(session, A, B, SimpleV1CloseStatus.DONE))
        // Control families stop at 32 KiB, DATA at 132 KiB, before any field is parsed.
        refused(close + "x".repeat(32_768 - close.length), "CLOSE frame exceeds its byte limit")
        // DATA padded to 135,168 (132 KiB) fails on the absolute limit.
        refused(line(recordData) + "0".repeat(135_168 - line(recordData).length), "absolute byte limit")
        val error = assertThrows(IllegalArgumentException::class.java) {
            // With no LF in 135,169 bytes, readFrame stops at the size limit and does not wait for
            // a newline or end of stream.
            SimpleV1WireCodec.readFrame(ByteArrayInputStream(ByteArray(135_169) { 'a'.code.toByte() }))
        }
        assertTrue(error.message.orEmpty().contains("absolute byte limit"))
        // A Record whose canonical body would pass 64 KiB cannot be built, so no DATA carries one.
        assertThrows(IllegalArgumentException::class.java) { record(payload = ByteArray(65_600)) }
    }
}
