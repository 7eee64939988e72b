/*
 * Round-trips the two prototype line formats, direct-message frames and field-test wire bodies,
 * and checks that decoding refuses whatever a sender could not have produced. Direct-message lines
 * are compared field by field up to the body, and then mutated one field at a time so that each
 * refusal has exactly one cause. Field-test probes are built through createProbe, which computes
 * the payload hash. The probe acks, server acks and the probe-set digest are then derived from
 * those probes, so a change to one probe field breaks every check that depends on it.
 */
package com.alvora.c2r.runtime

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PrototypeCodecsTest {
    /**
     * Every refusal in these codecs is expected as IllegalArgumentException, and any other
     * exception type fails the test.
     */
    private fun fails(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    /**
     * The body contains the field separator and the label is non-ASCII, so both fields must be
     * encoded in a way that keeps them from splitting the line.
     */
    private val text = PrototypeDirectMessageFrame(
        type = PrototypeDirectMessageFrameType.TEXT,
        senderNodeId = "node-a",
        senderLabel = "Zoë",
        sentAtEpochMillis = 1_700_000_000_000L,
        messageId = "msg-0001",
        body = "need water | 2 people",
        hopCount = 2,
    )

    @Test
    fun directMessageFramesDecodeToWhatWasEncoded() {
        val line = PrototypeDirectMessageCodec.encode(text)
        // Dropping the last field removes the body. What is left shows the magic, type, node,
        // label as hex digits, time, message ID and hop count in that order.
        assertEquals("C2RMSG1|TEXT|node-a|5a6fc3ab|1700000000000|msg-0001|2|", line.substringBeforeLast('|') + "|")
        // encode ends the line with a newline, which decode must not be given (see the next test).
        assertEquals(text, PrototypeDirectMessageCodec.decode(line.removeSuffix("\n")))
    }

    @Test
    fun directMessageDecodeRefusesWhatSendersMustNotProduce() {
        val line = PrototypeDirectMessageCodec.encode(text).removeSuffix("\n")
        // A trailing newline is refused: decode takes exactly one line without its terminator.
        fails { PrototypeDirectMessageCodec.decode("$line\n") }
        fails { PrototypeDirectMessageCodec.decode(line.replace("C2RMSG1", "C2RMSG2")) }
        fails { PrototypeDirectMessageCodec.decode(line.replace("|TEXT|", "|SHOUT|")) }
        fails { PrototypeDirectMessageCodec.decode("$line|00") }
        // A hop count of 2 is accepted and 5 is refused, so the relay limit lies between them.
        fails { PrototypeDirectMessageCodec.decode(line.replace("|2|", "|5|")) } // more relays than allowed
        fails { PrototypeDirectMessageCodec.decode(line.replace("|TEXT|", "|HELLO|")) } // relayed hello
        // The label field is hex, and swapping in the digits for a control character makes decode
        // refuse it.
        fails { PrototypeDirectMessageCodec.decode(line.replace("|5a6fc3ab|", "|0a|")) } // control character
        // Replaces the body with 4,098 hex digits, which is over the permitted body size.
        fails { PrototypeDirectMessageCodec.decode(line.substringBeforeLast('|') + "|" + "61".repeat(2_049)) }
        fails { PrototypeDirectMessageCodec.decode("x".repeat(PrototypeDirectMessageCodec.MAX_FRAME_CHARS + 1)) }
        // The encoder checks IDs as well: a node ID with a space is refused before any line is
        // produced.
        fails { PrototypeDirectMessageCodec.encode(text.copy(senderNodeId = "node a")) }
    }

    private val session = UUID.fromString("7f3c2a10-5b4e-4d21-9a8b-0c1d2e3f4a5b").toString()

    /**
     * createdAt defaults to a base time plus the sequence, which gives each probe a distinct time;
     * sequence 7 becomes 1700000000007. Only SERVER_ACK probes name a gateway, and DIRECT probes
     * use a two-node route.
     */
    private fun probe(
        sequence: Int,
        mode: PrototypeFieldTestMode = PrototypeFieldTestMode.SERVER_ACK,
        createdAt: Long = 1_700_000_000_000L + sequence,
    ) =
        PrototypeFieldTestWireCodec.createProbe(
            sessionId = session,
            mode = mode,
            sequence = sequence,
            originNodeId = "node-a",
            targetNodeId = "gate-1",
            gatewayNodeId = "gate-1".takeIf { mode == PrototypeFieldTestMode.SERVER_ACK },
            createdAtEpochMillis = createdAt,
            route = if (mode == PrototypeFieldTestMode.DIRECT) listOf("node-a", "gate-1") else listOf("node-a", "relay-1", "gate-1"),
        )

    @Test
    fun fieldTestProbesDecodeToWhatWasEncoded() {
        for (probe in listOf(probe(7), probe(1, PrototypeFieldTestMode.DIRECT))) {
            val body = PrototypeFieldTestWireCodec.encodeProbe(probe)
            assertEquals(probe, PrototypeFieldTestWireCodec.decodeProbe(body))
            // The payload hash is always 64 characters.
            assertEquals(64, probe.payloadHash.length)
        }
        val body = PrototypeFieldTestWireCodec.encodeProbe(probe(7))
        // The body starts with a separator and joins the route with '>'. The last field, dropped
        // here, is the payload hash.
        assertEquals("|$session|SERVER_ACK|7|node-a|gate-1|gate-1|1700000000007|node-a>relay-1>gate-1|", body.substringBeforeLast('|') + "|")
        // Changing only the sequence breaks decoding, because the stored hash no longer matches
        // the recomputed fields.
        fails { PrototypeFieldTestWireCodec.decodeProbe(body.replace("|7|", "|8|")) } // hash covers the fields
        fails { PrototypeFieldTestWireCodec.decodeProbe(body.replace("relay-1>", "")) }
        fails { PrototypeFieldTestWireCodec.decodeProbe(body.substringBeforeLast('|')) }
        // Sequence 101 is one past PROBE_COUNT (100, as the server-ack body shows), so createProbe
        // refuses it.
        fails { probe(101) }
        fails { PrototypeFieldTestWireCodec.createProbe(session.uppercase(), PrototypeFieldTestMode.DIRECT, 1, "node-a", "gate-1", null, 1L, listOf("node-a", "gate-1")) }
        // A DIRECT probe must not name a gateway, even when that gateway is its own target.
        fails { PrototypeFieldTestWireCodec.createProbe(session, PrototypeFieldTestMode.DIRECT, 1, "node-a", "gate-1", "gate-1", 1L, listOf("node-a", "gate-1")) }
    }

    @Test
    fun fieldTestProbeAcksDecodeToWhatWasEncoded() {
        val probe = probe(7)
        val ack = PrototypeFieldTestProbeAckPayload(session, 7, probe.packetId, probe.payloadHash)
        val body = PrototypeFieldTestWireCodec.encodeProbeAck(ack)
        // The packet ID is derived as "ftp-" plus session plus "-" plus sequence, so here it is
        // ftp-<session>-7.
        assertEquals("|$session|7|ftp-$session-7|${probe.payloadHash}", body)
        assertEquals(ack, PrototypeFieldTestWireCodec.decodeProbeAck(body))
        // Editing the sequence leaves the packet ID still saying 7, and decode refuses the pair as
        // inconsistent.
        fails { PrototypeFieldTestWireCodec.decodeProbeAck(body.replace("|7|", "|8|")) } // packet id no longer matches
        // The payload hash must be lower case.
        fails { PrototypeFieldTestWireCodec.encodeProbeAck(ack.copy(payloadHash = probe.payloadHash.uppercase())) }
    }

    @Test
    fun fieldTestServerAcksCoverTheExactProbeSet() {
        val probes = (1..PrototypeFieldTestWireCodec.PROBE_COUNT).map(::probe)
        // The digest ignores probe order: a shuffled list gives the same value.
        val digest = PrototypeFieldTestWireCodec.probeSetDigest(probes.shuffled(java.util.Random(4)))
        assertEquals(digest, PrototypeFieldTestWireCodec.probeSetDigest(probes))
        // Same count but one probe replaced gives a different digest, so every probe's content
        // feeds it.
        assertNotEquals(digest, PrototypeFieldTestWireCodec.probeSetDigest(probes.dropLast(1) + probe(100, createdAt = 5L)))
        val ack = PrototypeFieldTestServerAckPayload(session, PrototypeFieldTestWireCodec.PROBE_COUNT, digest)
        val body = PrototypeFieldTestWireCodec.encodeServerAck(ack)
        assertEquals("|$session|100|$digest", body)
        assertEquals(ack, PrototypeFieldTestWireCodec.decodeServerAck(body))
        // The digest needs exactly PROBE_COUNT probes: 99 are refused.
        fails { PrototypeFieldTestWireCodec.probeSetDigest(probes.dropLast(1)) }
        // probe(99) appears twice here, so a set with a duplicate is refused even at the full
        // count.
        fails { PrototypeFieldTestWireCodec.probeSetDigest(probes.dropLast(1) + probe(99)) }
        // A server ack must claim all 100 probes.
        fails { PrototypeFieldTestWireCodec.decodeServerAck(body.replace("|100|", "|99|")) }
    }
}
