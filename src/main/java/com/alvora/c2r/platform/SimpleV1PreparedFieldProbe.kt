/*
 * Pairs a reserved field probe with its work id, transfer id and route revision, and builds the
 * manifest entry and outgoing data frame from them. Both tag the subject with layer D. Call
 * dataFrame only with a session whose route revision still matches the reserved one.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1ManifestEntry
import com.alvora.c2r.runtime.simplev1.SimpleV1MessageLayer
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import com.alvora.c2r.runtime.simplev1.SimpleV1TransferMetadata

data class SimpleV1PreparedFieldProbe(
    val probe: SimpleV1FieldProbe,
    val workId: String,
    val transferId: String,
    val routeRevision: Long,
) {
    /**
     * Rebuilt on every read; the probe's id and hash become the subject id and hash.
     */
    val manifestEntry: SimpleV1ManifestEntry
        get() = SimpleV1ManifestEntry(
            workId = workId,
            subjectType = probe.subjectType,
            subjectId = probe.probeId,
            subjectHash = probe.probeHash,
            layer = SimpleV1MessageLayer.D,
        )

    fun dataFrame(session: SimpleV1SessionIdentity, localNodeId: String, peerNodeId: String):
        SimpleV1DataFrame {
        // Throws IllegalArgumentException on a mismatch, so a frame never carries a revision that
        // disagrees with its session.
        require(session.routeRevision == routeRevision) {
            "Field Test route revision changed after reservation"
        }
        // A probe goes to a direct peer only, so its hop count is 0.
        return SimpleV1DataFrame(
            session = session,
            senderNodeId = localNodeId,
            actualPeerNodeId = peerNodeId,
            transfer = SimpleV1TransferMetadata(
                workId = workId,
                transferId = transferId,
                layer = SimpleV1MessageLayer.D,
                routeRevision = routeRevision,
                hopCount = 0,
            ),
            subject = probe,
        )
    }
}
