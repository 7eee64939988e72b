/*
 * Storage contract for Field Test evidence: persistReceive stores an inbound probe and returns the
 * evidence ID that the inbound committer hands to the ACK builder, and the other methods record
 * writes, sent ACKs, failures and exact acknowledgements for each peer.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof

interface SimpleV1FieldTestEvidenceSink {
    suspend fun persistReceive(probe: SimpleV1FieldProbe, peerNodeId: String): String

    suspend fun recordSocketWrite(probe: SimpleV1FieldProbe, peerNodeId: String)

    suspend fun recordAcknowledgementSent(probe: SimpleV1FieldProbe, peerNodeId: String)

    suspend fun recordFailure(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
        eventType: String,
        detail: String,
    )

    suspend fun recordExactAcknowledgement(
        probe: SimpleV1FieldProbe,
        proof: SimpleV1FieldProbeCommitProof,
        peerNodeId: String,
    )
}
