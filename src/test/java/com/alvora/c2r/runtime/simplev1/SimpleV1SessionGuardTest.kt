/*
 * Drives SimpleV1Negotiation and SimpleV1SessionGuard for local node A talking to peer B.
 * Negotiation takes the local and remote OPEN frames, checks that they mirror each other, and
 * gives the accepted manifest per direction. The guard is built from the same pair plus a start
 * time. Each DATA or ACK, outbound or inbound, must then match a manifest entry, fall inside the
 * session's time window and fit the shared item and byte budgets. Pending counters link DATA to
 * its ACK: admitting DATA leaves a transfer pending, and the matching ACK clears it.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SimpleV1SessionGuardTest {
    /**
     * Fixes direction for every check: frames from A are outbound and frames from B are inbound.
     */
    private val context = SimpleV1EndpointContext(session, localNodeId = A, actualPeerNodeId = B)
    private val outbound = data(record())
    /**
     * B's record travels under its own work ID, so both directions appear in the manifest without
     * a clash.
     */
    private val inbound = data(record("rec-0002", from = B, to = A), workId = "work-9", from = B, to = A)

    /** Local node A offers [out]; peer B offers [inb]; each side accepts all the other offers. */
    private fun guard(out: List<SimpleV1DataFrame>, inb: List<SimpleV1DataFrame> = emptyList()): SimpleV1SessionGuard {
        val outEntries = out.map { it.manifestEntry }
        val inEntries = inb.map { it.manifestEntry }
        // The two OPENs mirror each other's offered and accepted lists. The last argument anchors
        // the time window: admissions at 999 and 9,001 fail and 9,000 passes.
        return SimpleV1SessionGuard(context, open(A, B, outEntries, inEntries), open(B, A, inEntries, outEntries), 1_000L)
    }

    private fun fails(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    @Test
    fun negotiationYieldsTheExactlyAcceptedManifestPerDirection() {
        val second = data(record("rec-0003"), workId = "work-0")
        val manifest = SimpleV1Negotiation.negotiate(
            context,
            open(A, B, offered = listOf(outbound.manifestEntry, second.manifestEntry), accepted = listOf(inbound.manifestEntry)),
            open(B, A, offered = listOf(inbound.manifestEntry), accepted = listOf(outbound.manifestEntry, second.manifestEntry)),
        )
        // work-0 comes out ahead of work-1 even though it was offered second, so the manifest does
        // not keep offer order.
        assertEquals(listOf(second.manifestEntry, outbound.manifestEntry), manifest.outboundFromLocal)
        assertEquals(listOf(inbound.manifestEntry), manifest.inboundToLocal)
    }

    @Test
    fun negotiationRefusesOpensThatDisagree() {
        val entry = outbound.manifestEntry
        val local = open(A, B, listOf(entry), emptyList())
        val remote = open(B, A, emptyList(), listOf(entry))
        // Swapping local and remote fails, because each OPEN's direction must match the context's
        // local and peer nodes.
        fails { SimpleV1Negotiation.negotiate(context, remote, local) } // directions swapped
        fails { SimpleV1Negotiation.negotiate(context, local, remote.copy(requesterRole = SimpleV1PeerRole.RESCUE)) }
        // The accepted entry must be identical to the offered one; a different layer alone is a
        // mismatch.
        fails { SimpleV1Negotiation.negotiate(context, local, remote.copy(accepted = listOf(entry.copy(layer = SimpleV1MessageLayer.U)))) }
        fails { SimpleV1Negotiation.negotiate(context, local, remote.copy(session = session.copy(routeRevision = 4L))) }
        // Limits other than the required wire limits are refused when the frame is copied, before
        // negotiation sees them.
        fails { remote.copy(limits = SimpleV1ProtocolLimits.REQUIRED_WIRE_LIMITS.copy(maxDataItems = 25)) }
    }

    @Test
    fun guardAdmitsManifestDataAndCorrelatesItsAcks() {
        val guard = guard(listOf(outbound), listOf(inbound))
        guard.admitOutboundData(outbound, 2_000L)
        // Inbound data is counted with outbound in the same budgets: two items, and bytes summed
        // over both canonical sizes.
        assertEquals(SimpleV1InboundAction.COMMIT_DATA_THEN_ACK, guard.receive(inbound, 2_000L))
        assertEquals(2, guard.dataItemCount)
        assertEquals(outbound.subject.canonicalSizeBytes + inbound.subject.canonicalSizeBytes, guard.dataByteCount)

        // The local ACK for the inbound record clears the only pending inbound transfer.
        guard.admitOutboundAck(SimpleV1Acknowledgements.forCommittedRecord(inbound, fact(inbound.subject as SimpleV1Record, issuer = A, to = B)), 2_100L)
        assertEquals(0, guard.pendingInboundCount)
        assertFalse(guard.isOutboundAckOverdue(outbound.transfer.transferId, 4_000L))
        // Outbound data admitted at 2,000 is overdue only after 4,000: at exactly 4,000 it is not,
        // and at 4,001 it is.
        assertTrue(guard.isOutboundAckOverdue(outbound.transfer.transferId, 4_001L))
        val ack = SimpleV1Acknowledgements.forCommittedRecord(outbound, fact(outbound.subject as SimpleV1Record))
        assertEquals(SimpleV1InboundAction.ACK_CORRELATED_NO_REPLY, guard.receive(ack, 4_100L))
        assertEquals(0, guard.pendingOutboundCount)
        // The ACK was already correlated by receive, so admitting it again finds nothing pending.
        fails { guard.admitInboundAck(ack, 4_200L) } // nothing is pending any more
        assertEquals(
            SimpleV1InboundAction.CLOSE_ADVISORY_NO_REPLY,
            guard.receive(SimpleV1CloseFrame(session, B, A, SimpleV1CloseStatus.DONE), 4_300L),
        )
    }

    @Test
    fun guardRefusesDataTheManifestOrDirectionDoesNotAdmit() {
        val guard = guard(listOf(outbound), listOf(inbound))
        // rec-0009 uses the same workId as the manifest entry, but the entry names another
        // subject, so it is refused.
        fails { guard.admitOutboundData(data(record("rec-0009")), 2_000L) } // other subject under work-1
        fails { guard.admitOutboundData(outbound.copy(transfer = outbound.transfer.copy(layer = SimpleV1MessageLayer.U)), 2_000L) }
        fails { guard.admitInboundData(outbound, 2_000L) } // wrong direction
        // Once the session is open, a further OPEN from the peer is refused.
        fails { guard.receive(open(B, A, emptyList(), emptyList()), 2_000L) }
        assertEquals(0, guard.dataItemCount)

        guard.admitOutboundData(outbound, 2_000L)
        // The resend matches the pending transfer exactly, so it adds neither an item nor bytes.
        guard.admitOutboundData(outbound, 2_500L) // an identical resend is not counted twice
        assertEquals(1, guard.dataItemCount)
        // The same subject under a new transfer ID is refused and does not open a second transfer.
        fails { guard.admitOutboundData(outbound.copy(transfer = outbound.transfer.copy(transferId = "xfer-other")), 2_600L) }
        // An ACK under the pending transfer ID that names another subject leaves the transfer pending.
        val other = data(record("rec-0009"))
        fails { guard.admitInboundAck(SimpleV1Acknowledgements.forCommittedRecord(other, fact(other.subject as SimpleV1Record)), 2_700L) }
        // The failed ACK leaves the outbound transfer pending, so a correct ACK can still clear
        // it.
        assertEquals(1, guard.pendingOutboundCount)
    }

    @Test
    fun fieldProbeDataMustBeHopLocalOnLayerD() {
        val probeData = data(probe(), workId = "work-p", layer = SimpleV1MessageLayer.D)
        val onP = probeData.copy(transfer = probeData.transfer.copy(layer = SimpleV1MessageLayer.P))
        // A field probe must travel on layer D, and layer P is refused even when the manifest
        // lists it.
        fails { guard(listOf(onP)).admitOutboundData(onP, 1_000L) }
        val relayed = probeData.copy(transfer = probeData.transfer.copy(hopCount = 1))
        // A relayed probe (hop count 1) is refused: probes stay on a single hop.
        fails { guard(listOf(relayed)).admitOutboundData(relayed, 1_000L) }
        val reversed = data(probe(from = B, to = A), workId = "work-p", layer = SimpleV1MessageLayer.D)
        // A probe addressed from B to A cannot be sent outbound by A.
        fails { guard(listOf(reversed)).admitOutboundData(reversed, 1_000L) }
        guard(listOf(probeData)).admitOutboundData(probeData, 1_000L)
    }

    @Test
    fun guardEnforcesTheSessionWindowAndSharedItemAndByteBudgets() {
        fails { guard(listOf(outbound)).admitOutboundData(outbound, 999L) }
        guard(listOf(outbound)).admitOutboundData(outbound, 9_000L)
        fails { guard(listOf(outbound)).admitOutboundData(outbound, 9_001L) }

        // 24 outbound items plus one inbound item: the 25th admission in either direction fails.
        val many = (1..24).map { data(record("rec-x$it"), workId = "work-x$it") }
        val items = guard(many, listOf(inbound))
        many.forEach { items.admitOutboundData(it, 2_000L) }
        fails { items.admitInboundData(inbound, 2_000L) }
        assertEquals(24, items.dataItemCount)

        // Four near-64 KiB records fit in 256 KiB; a fifth of 2 KB does not.
        val big = (1..4).map { data(record("rec-b$it", payload = ByteArray(65_000)), workId = "work-b$it") }
        val fifth = data(record("rec-b5", payload = ByteArray(2_000)), workId = "work-b5")
        val bytes = guard(big + fifth)
        big.forEach { bytes.admitOutboundData(it, 2_000L) }
        val error = assertThrows(IllegalArgumentException::class.java) { bytes.admitOutboundData(fifth, 2_000L) }
        assertEquals("session DATA byte limit exceeded", error.message)
    }
}
