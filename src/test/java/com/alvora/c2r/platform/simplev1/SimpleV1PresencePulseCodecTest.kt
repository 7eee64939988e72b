/*
 * Checks that SimpleV1PresencePulseCodec writes a pulse as one pipe-separated text line and reads
 * it back to an equal pulse. It also checks that the codec derives a stable record id from the
 * pulse and refuses any input that is not exactly the canonical form.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.PresencePulse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SimpleV1PresencePulseCodecTest {
    private val pulse = PresencePulse(NodeId("node-a"), 7, NodeId("gateway-1"), GatewayEpoch(0), EpochMillis(1_700_000_060_000))

    @Test
    fun encodesDecodesAndNamesAPulse() {
        val bytes = SimpleV1PresencePulseCodec.encode(pulse)
        // Fields in order: tag, node, sequence, exit node, epoch, and expiry in epoch ms.
        assertArrayEquals("C2R_PRESENCE_V1|node-a|7|gateway-1|0|1700000060000".toByteArray(), bytes)
        assertEquals(pulse, SimpleV1PresencePulseCodec.decode(bytes))

        val recordId = SimpleV1PresencePulseCodec.recordId(pulse)
        assertTrue(Regex("presence-[0-9a-f]{64}").matches(recordId.value))
        // The id depends only on the pulse, so a decoded copy yields the same id.
        assertEquals(recordId, SimpleV1PresencePulseCodec.recordId(SimpleV1PresencePulseCodec.decode(bytes)))
        assertTrue(SimpleV1PresencePulseCodec.isPresenceRecord(recordId))
        assertFalse(SimpleV1PresencePulseCodec.isPresenceRecord(RecordId("message-1")))
    }

    @Test
    fun refusesEveryNonCanonicalForm() {
        // Each text breaks one rule: a leading zero, a zero sequence, a negative epoch, an extra
        // field, another tag, a space or a non-ASCII letter in a node id, an expiry beyond the
        // Long range, and empty input.
        listOf(
            "C2R_PRESENCE_V1|node-a|07|gateway-1|0|1700000060000",
            "C2R_PRESENCE_V1|node-a|0|gateway-1|0|1700000060000",
            "C2R_PRESENCE_V1|node-a|7|gateway-1|-1|1700000060000",
            "C2R_PRESENCE_V1|node-a|7|gateway-1|0|1700000060000|x",
            "C2R_PRESENCE_V2|node-a|7|gateway-1|0|1700000060000",
            "C2R_PRESENCE_V1|node a|7|gateway-1|0|1700000060000",
            "C2R_PRESENCE_V1|node-a|7|gateway-1|0|99999999999999999999",
            "C2R_PRESENCE_V1|node-\u00e9|7|gateway-1|0|1700000060000",
            "",
        ).forEach { text ->
            assertThrows(text, IllegalArgumentException::class.java) {
                SimpleV1PresencePulseCodec.decode(text.toByteArray(Charsets.UTF_8))
            }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // 769 bytes of otherwise plain letters are refused on length alone.
            SimpleV1PresencePulseCodec.decode(ByteArray(769) { 'a'.code.toByte() })
        }
    }
}
