/*
 * Tests how breadcrumb trails toward destination d grow from its presence pulse. m hears the pulse
 * directly and gets a crumb pointing to d at distance 1; n extends m's crumb and gets distance 2
 * pointing to m. An extension is refused when it would form a cycle, when its inputs are stale or
 * when the distance grows too large. prefer chooses between two crumbs. validateDownstreamTransfer
 * checks that forwarding one hop down the trail goes to the connected child, for the same pulse,
 * strictly closer to d.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DestinationBreadcrumbPolicyTest {
    private val d = NodeId("d")
    private val m = NodeId("m")
    private val n = NodeId("n")
    private val now = at(1_000)
    /**
     * The pulse has sequence 5, exit gw at epoch 1 and expiresAt 50_000, later than every
     * direct-link time used below.
     */
    private val pulse = PresencePulse(d, pulseSequence = 5, exitNodeId = NodeId("gw"), exitEpoch = GatewayEpoch(1), expiresAt = at(50_000))

    /**
     * By default this models m hearing d's own pulse directly at distance 0, with the direct link
     * given as 40_000.
     */
    private fun fromPulse(hop: NodeId = d, distance: Int = 0, local: NodeId = m, p: PresencePulse = pulse) =
        DestinationBreadcrumbPolicy.extendFromPresenceHop(local, hop, p, distance, at(40_000), now)

    /**
     * Casts to Accepted, so a rejection throws ClassCastException.
     */
    private fun BreadcrumbExtension.crumb() = (this as BreadcrumbExtension.Accepted).breadcrumb

    private fun rejected(reason: BreadcrumbExtensionRejection) = BreadcrumbExtension.Rejected(reason)

    @Test
    fun breadcrumbsGrowFromTheDestinationPulseAndCarryTransfersDownstream() {
        val atM = fromPulse().crumb()
        // Owner m, next child d, distance 1: one more than the pulse's distance 0.
        assertEquals(listOf(m, d, 1), listOf(atM.ownerNodeId, atM.nextChildNodeId, atM.distanceToDestination))
        val atN = DestinationBreadcrumbPolicy.extendFromChild(n, atM, at(45_000), now).crumb()
        assertEquals(listOf(n, m, 2), listOf(atN.ownerNodeId, atN.nextChildNodeId, atN.distanceToDestination))
        // n's direct link is given as 45_000, but its crumb keeps m's 40_000, the earlier of the
        // two.
        assertEquals(at(40_000), atN.expiresAt)

        // n may forward to m: m is the connected peer, m's crumb is for the same pulse, and its
        // distance 1 is below n's 2.
        assertEquals(
            DownstreamTransferValidation.Accepted,
            DestinationBreadcrumbPolicy.validateDownstreamTransfer(atN, atM, m, null, at(45_000), now),
        )
        // The last hop down, from m to d, validates against d's own crumb.
        assertEquals(
            DownstreamTransferValidation.Accepted,
            DestinationBreadcrumbPolicy.validateDownstreamTransfer(atM, DestinationBreadcrumb.atDestination(pulse), d, null, at(45_000), now),
        )
    }

    @Test
    fun extensionRejectsCyclesStalenessAndDistanceOverflow() {
        // A distance-0 pulse from x and a distance-1 pulse from d are both refused as
        // IMMEDIATE_CYCLE, while d at 0 and x at 3 or 62 are accepted.
        assertEquals(rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE), fromPulse(hop = NodeId("x")))
        assertEquals(rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE), fromPulse(distance = 1))
        // Distance 62 extends to 63, which is accepted; 63 would become 64 and hits
        // DISTANCE_LIMIT.
        assertEquals(rejected(BreadcrumbExtensionRejection.DISTANCE_LIMIT), fromPulse(hop = NodeId("x"), distance = 63))
        assertEquals(63, fromPulse(hop = NodeId("x"), distance = 62).crumb().distanceToDestination)
        // d cannot build a crumb pointing toward itself.
        assertEquals(rejected(BreadcrumbExtensionRejection.SELF_CHILD), fromPulse(local = d))
        // The destination's own pulse relayed back to it is a cycle, not a breadcrumb.
        assertEquals(rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE), fromPulse(local = d, hop = m, distance = 1))
        // A pulse whose expiry equals now already counts as stale.
        assertEquals(rejected(BreadcrumbExtensionRejection.CHILD_STALE), fromPulse(p = pulse.copy(expiresAt = now)))

        val atM = fromPulse().crumb()
        // d itself may not extend m's crumb or n's crumb; both are reported as cycles.
        assertEquals(rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE), DestinationBreadcrumbPolicy.extendFromChild(d, atM, at(45_000), now))
        val atN = DestinationBreadcrumbPolicy.extendFromChild(n, atM, at(45_000), now).crumb()
        assertEquals(rejected(BreadcrumbExtensionRejection.IMMEDIATE_CYCLE), DestinationBreadcrumbPolicy.extendFromChild(d, atN, at(45_000), now))
        // m may not extend its own crumb.
        assertEquals(rejected(BreadcrumbExtensionRejection.SELF_CHILD), DestinationBreadcrumbPolicy.extendFromChild(m, atM, at(45_000), now))
        // A direct link whose time equals now is already stale.
        assertEquals(rejected(BreadcrumbExtensionRejection.DIRECT_CHILD_STALE), DestinationBreadcrumbPolicy.extendFromChild(n, atM, now, now))
    }

    @Test
    fun preferTakesNewerPulseThenShorterDistanceAndNeverAStaleCrumb() {
        val direct = fromPulse().crumb()
        // direct is at distance 1 and viaX at 4 from the same pulse; newerViaX is also at 4 but
        // comes from pulse sequence 6.
        val viaX = fromPulse(hop = NodeId("x"), distance = 3).crumb()
        val newerViaX = fromPulse(hop = NodeId("x"), distance = 3, p = pulse.copy(pulseSequence = 6)).crumb()

        // With the same pulse, the shorter crumb wins.
        assertSame(direct, DestinationBreadcrumbPolicy.prefer(viaX, direct, now))
        // A newer pulse wins over a shorter distance.
        assertSame(newerViaX, DestinationBreadcrumbPolicy.prefer(direct, newerViaX, now))
        // The newer crumb is passed over when its expiresAt equals now.
        assertSame(direct, DestinationBreadcrumbPolicy.prefer(direct, newerViaX.copy(expiresAt = now), now))
        // At 40_000 both crumbs have expired, so prefer returns null.
        assertNull(DestinationBreadcrumbPolicy.prefer(direct, viaX, at(40_000)))
    }

    @Test
    fun downstreamTransferRejectsBrokenOrBackwardsHops() {
        val atM = fromPulse().crumb()
        val atN = DestinationBreadcrumbPolicy.extendFromChild(n, atM, at(45_000), now).crumb()
        // Each call varies one input of the valid transfer from n down to m.
        fun check(local: DestinationBreadcrumb = atN, child: DestinationBreadcrumb? = atM, peer: NodeId = m, previous: NodeId? = null, direct: Long = 45_000) =
            DestinationBreadcrumbPolicy.validateDownstreamTransfer(local, child, peer, previous, at(direct), now)
        fun rejected(reason: DownstreamTransferRejection) = DownstreamTransferValidation.Rejected(reason)

        // d has nowhere further down to forward.
        assertEquals(rejected(DownstreamTransferRejection.AT_DESTINATION), check(local = DestinationBreadcrumb.atDestination(pulse)))
        assertEquals(rejected(DownstreamTransferRejection.CHILD_BREADCRUMB_MISSING), check(child = null))
        // A direct-link time of 1_000 equals now, so the child no longer counts as direct.
        assertEquals(rejected(DownstreamTransferRejection.CHILD_NOT_DIRECT), check(direct = 1_000))
        assertEquals(rejected(DownstreamTransferRejection.ACTUAL_CONNECTED_PEER_MISMATCH), check(peer = d))
        // The previous hop was m, so forwarding back to m is refused.
        assertEquals(rejected(DownstreamTransferRejection.POINTS_BACK_TO_PREVIOUS_HOP), check(previous = m))
        // The child crumb comes from a different pulse sequence than n's.
        assertEquals(rejected(DownstreamTransferRejection.PULSE_MISMATCH), check(child = atM.copy(pulseSequence = 6)))
        // A child distance of 2, equal to n's own, is refused.
        assertEquals(rejected(DownstreamTransferRejection.NON_DECREASING_DISTANCE), check(child = atM.copy(nextChildNodeId = NodeId("x"), distanceToDestination = 2)))
    }
}
