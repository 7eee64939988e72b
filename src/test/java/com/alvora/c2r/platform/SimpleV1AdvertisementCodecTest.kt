/*
 * Checks that SimpleV1AdvertisementCodec turns a SimpleV1Advertisement into a map of TXT fields
 * and back without loss. It also checks that unknown wire codes are refused on decode, and that a
 * broken rule is refused when the advertisement is built.
 */
package com.alvora.c2r.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SimpleV1AdvertisementCodecTest {
    private val node = "N-0000000000000000000000aa"
    private val peer = "N-0000000000000000000000bb"
    /**
     * Fixture: a RESCUE_GATEWAY that is its own exit at gradient W(0), in REQUEST mode toward the
     * peer, with its pairKey derived from the two node ids.
     */
    private val request = SimpleV1Advertisement(
        nodeId = node,
        bootId = "b-1",
        generation = 7,
        role = SimpleV1AdvertisedRole.RESCUE_GATEWAY,
        exitNodeId = node,
        exitEpoch = 3,
        gradient = SimpleV1AdvertisedGradient.W(0),
        worstLinkClass = 0,
        routeSequence = 9,
        routeExpiresAtEpochMs = 1_700_000_060_000,
        mode = SimpleV1AdvertisementMode.REQUEST,
        peerNodeId = peer,
        ticketId = "t-1",
        layer = SimpleV1AdvertisedLayer.NODE_SERVER,
        overdue = true,
        waitBucket = 2,
        pairKey = SimpleV1AdvertisementCodec.stablePairKey(node, peer),
        workRevision = 0,
        workExpiresAtEpochMs = 1_700_000_010_000,
    )

    @Test
    fun aRequestSurvivesTheTxtRoundTrip() {
        // Role, layer and mode travel as one-letter codes, the encoded fields must fit
        // MAX_ENCODED_BYTES, and decoding them must give an advertisement equal to the fixture.
        val fields = SimpleV1AdvertisementCodec.encode(request)
        assertEquals("RG", fields["role"])
        assertEquals("N", fields["layer"])
        assertEquals("Q", fields["mode"])
        assertTrue(SimpleV1AdvertisementCodec.encodedSizeBytes(fields) <= SimpleV1AdvertisementCodec.MAX_ENCODED_BYTES)
        assertEquals(request, SimpleV1AdvertisementCodec.decode(fields))
    }

    @Test
    fun unknownWireValuesAndBrokenRulesAreRefused() {
        val fields = SimpleV1AdvertisementCodec.encode(request)
        // Adding a pair to the map replaces that key's value, so only one field is wrong in each
        // call.
        assertThrows(IllegalArgumentException::class.java) { SimpleV1AdvertisementCodec.decode(fields + ("role" to "Z")) }
        assertThrows(IllegalArgumentException::class.java) { SimpleV1AdvertisementCodec.decode(fields + ("layer" to "X")) }
        // A W0 route needs a gateway role.
        assertThrows(IllegalArgumentException::class.java) { request.copy(role = SimpleV1AdvertisedRole.RESCUE) }
    }
}
