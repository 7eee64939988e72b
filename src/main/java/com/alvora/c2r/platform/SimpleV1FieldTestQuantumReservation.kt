/*
 * Holds a block of Field Test probe sequences reserved for one session, path and target peer, and
 * turns it into prepared probes. The init block rejects malformed reservations at construction, so
 * prepareProbes can rely on a non-empty, contiguous, in-range sequence list.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1Bytes
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe

data class SimpleV1FieldTestQuantumReservation(
    val sessionId: String,
    val path: SimpleV1FieldTestPath,
    val targetPeerNodeId: String,
    val ticket: String,
    val routeRevision: Long,
    val sequences: List<Int>,
    val expiresAtEpochMillis: Long,
    val claimed: Boolean = false
) {
    init {
        require(sessionId.isNotBlank()) { "Field Test session ID is required" }
        require(targetPeerNodeId.isNotBlank()) { "Field Test target is required" }
        require(isSimpleV1FieldTestTicket(ticket)) { "invalid Field Test ticket" }
        require(routeRevision >= 0) { "route revision must not be negative" }
        require(sequences.isNotEmpty()) { "Field Test quantum must contain probes" }
        require(sequences.size <= SimpleV1FieldTestLimits.MAX_PROBES_PER_QUANTUM) {
            "Field Test quantum exceeds the probe limit"
        }
        // Rebuilds the range from first to last and compares: [3,4,5] passes, while [3,5] and
        // [5,4] fail because their ranges give [3,4,5] and an empty list.
        require(sequences == (sequences.first()..sequences.last()).toList()) {
            "Field Test quantum sequences must be contiguous"
        }
        require(sequences.all {
            it in 1..SimpleV1FieldTestLimits.PROBE_COUNT
        }) { "Field Test sequence is outside 1..100" }
        require(expiresAtEpochMillis > 0) { "Field Test reservation expiry must be positive" }
    }

    fun prepareProbes(
        localNodeId: String,
        peerNodeId: String
    ): List<SimpleV1PreparedFieldProbe> {
        require(localNodeId != peerNodeId) { "Field Test pair endpoints must differ" }
        // The target may be either endpoint, so one reservation serves the pair from both sides.
        require(localNodeId == targetPeerNodeId || peerNodeId == targetPeerNodeId) {
            "Field Test reservation does not identify this pair"
        }
        return sequences.map { sequence ->
            val probe = SimpleV1FieldProbe.create(
                sessionId,
                sequence,
                path.wireToken,
                localNodeId,
                peerNodeId,
                SimpleV1Bytes.utf8(
                    "C2R_FIELD_TEST|$sessionId|$sequence|${path.wireToken}|" +
                        "$localNodeId|$peerNodeId"
                )
            )
            // Both identifiers truncate the probe ID, to 48 and 40 characters; the second adds the
            // ticket's last 12 characters, or all of a shorter ticket.
            SimpleV1PreparedFieldProbe(
                probe,
                "ftp-${probe.probeId.take(48)}",
                "ftx-${probe.probeId.take(40)}-${ticket.takeLast(12)}",
                routeRevision
            )
        }
    }
}
