/*
 * Tests peer discovery and version negotiation. DiscoveryTxtFilter checks a discovered service's
 * type, instance name and TXT entries and then yields a provisional hint of node id and protocol
 * version. ProtocolNegotiation picks the version both sides share from two lists of ranges. The
 * reason helper runs the filter with one field changed from a valid baseline and returns the
 * rejection, so each assertion isolates a single check.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.NodeId
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class DiscoveryAndNegotiationTest {
    private val node = NodeId("N1-ABC")
    /**
     * The instance name is derived from the node id. The first test expects an 11-character prefix
     * followed by 32 more characters.
     */
    private val name = DiscoveryTxtFilter.instanceName(node)
    private val txt = mapOf("app" to "c2r", "node_id" to node.value, "proto_major" to "1", "proto_minor" to "0")

    private fun reason(
        type: String? = DiscoveryTxtFilter.SERVICE_TYPE,
        instance: String? = name,
        txt: Map<String, String> = this.txt,
    ) = assertIs<DiscoveryFilterResult.Rejected>(DiscoveryTxtFilter.evaluate(type, instance, txt)).reason

    @Test
    fun advertisedNameAndTxtGiveAProvisionalHint() {
        assertTrue(name.startsWith("AlvoRa-C2R-") && name.length == 11 + 32)
        // A service type written with the local domain and a trailing dot is accepted.
        val result = DiscoveryTxtFilter.evaluate("_AlvoRa-C2R._tcp.local.", name, txt)
        assertEquals(ProvisionalDiscoveryHint(node, ProtocolVersion(1, 0)), assertIs<DiscoveryFilterResult.Provisional>(result).hint)
    }

    @Test
    fun discoveryRejectionsFollowTheCheckOrder() {
        assertEquals(DiscoveryRejection.WRONG_SERVICE_TYPE, reason(type = null))
        assertEquals(DiscoveryRejection.WRONG_SERVICE_TYPE, reason(type = "_alvora-c2r._udp"))
        // Only the prefix is wrong here; the 32-character tail is the valid one.
        assertEquals(DiscoveryRejection.WRONG_INSTANCE_PREFIX, reason(instance = "Other-" + name.takeLast(32)))
        // The same tail in upper case is not accepted as a node id, and neither is a tail one
        // character short.
        assertEquals(DiscoveryRejection.INVALID_INSTANCE_NODE_ID, reason(instance = "AlvoRa-C2R-" + name.takeLast(32).uppercase()))
        assertEquals(DiscoveryRejection.INVALID_INSTANCE_NODE_ID, reason(instance = name.dropLast(1)))
        assertEquals(DiscoveryRejection.WRONG_APP_MARKER, reason(txt = txt - "app"))
        assertEquals(DiscoveryRejection.INVALID_TXT_NODE_ID, reason(txt = txt + ("node_id" to "bad id")))
        assertEquals(DiscoveryRejection.NODE_ID_MISMATCH, reason(txt = txt + ("node_id" to "N1-OTHER")))
        // An empty value, a leading zero, an explicit plus sign and a value too large for an Int
        // are all malformed rather than unsupported.
        for (major in listOf("", "0", "01", "+1", "99999999999")) {
            assertEquals(DiscoveryRejection.INVALID_PROTOCOL_VERSION, reason(txt = txt + ("proto_major" to major)), major)
        }
        assertEquals(DiscoveryRejection.INVALID_PROTOCOL_VERSION, reason(txt = txt + ("proto_minor" to "70000")))
        // Well-formed versions the node does not support, major 2 or minor 1, get their own
        // reason.
        assertEquals(DiscoveryRejection.UNSUPPORTED_PROTOCOL, reason(txt = txt + ("proto_major" to "2")))
        assertEquals(DiscoveryRejection.UNSUPPORTED_PROTOCOL, reason(txt = txt + ("proto_minor" to "1")))
    }

    @Test
    fun negotiationPicksTheTopOfTheHighestOverlap() {
        assertEquals(C2rProtocol.current, ProtocolNegotiation.highestCommon(C2rProtocol.supported, C2rProtocol.supported))
        // Ranges are major, lowest minor and highest minor. Minors 0..3 and 2..5 overlap in 2..3,
        // and the top of that overlap, 1.3, is chosen.
        assertEquals(
            ProtocolVersion(1, 3),
            ProtocolNegotiation.highestCommon(listOf(ProtocolRange(1, 0, 3)), listOf(ProtocolRange(1, 2, 5))),
        )
        // Major 2 overlaps only at minor 0 and major 1 at 0..9; the higher major wins over the
        // higher minor, whatever the list order.
        assertEquals(
            ProtocolVersion(2, 0),
            ProtocolNegotiation.highestCommon(
                listOf(ProtocolRange(1, 0, 9), ProtocolRange(2, 0, 1)),
                listOf(ProtocolRange(2, 0, 0), ProtocolRange(1, 0, 9)),
            ),
        )
        // Minors that do not overlap, different majors or an empty list each give null.
        assertNull(ProtocolNegotiation.highestCommon(listOf(ProtocolRange(1, 0, 3)), listOf(ProtocolRange(1, 4, 5))))
        assertNull(ProtocolNegotiation.highestCommon(listOf(ProtocolRange(1, 0, 3)), listOf(ProtocolRange(2, 0, 3))))
        assertNull(ProtocolNegotiation.highestCommon(emptyList(), C2rProtocol.supported))
        // A range whose lowest minor is above its highest is refused at construction.
        assertFailsWith<IllegalArgumentException> { ProtocolRange(1, 3, 2) }
    }
}
