/*
 * Fulfils SimpleV1FieldTestEvidenceSink without storing anything; every record call returns Unit
 * and has no effect.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof

object NoOpSimpleV1FieldTestEvidenceSink : SimpleV1FieldTestEvidenceSink {
    /**
     * Still returns an id built by simpleV1FieldTestEvidenceId from the probe's session id, the
     * receive event type and its sequence, so callers get an evidence id even though nothing was
     * persisted; peerNodeId is ignored.
     */
    override suspend fun persistReceive(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
    ): String =
        simpleV1FieldTestEvidenceId(
            sessionId = probe.testSessionId,
            eventType = FIELD_TEST_RECEIVE,
            sequence = probe.sequence,
        )

    override suspend fun recordAcknowledgementSent(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
    ) = Unit

    override suspend fun recordSocketWrite(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
    ) = Unit

    override suspend fun recordExactAcknowledgement(
        probe: SimpleV1FieldProbe,
        proof: SimpleV1FieldProbeCommitProof,
        peerNodeId: String,
    ) = Unit

    override suspend fun recordFailure(
        probe: SimpleV1FieldProbe,
        peerNodeId: String,
        eventType: String,
        detail: String,
    ) = Unit
}
