/*
 * Turns an inbound DATA frame that carries a field probe into its ACK, but only after the evidence
 * sink has persisted the receive; any other subject throws IllegalArgumentException.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1Acknowledgements
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe

object SimpleV1FieldTestInboundCommitter {
    suspend fun commitAfterDurableReceive(
        data: SimpleV1DataFrame,
        peerNodeId: String,
        evidenceSink: SimpleV1FieldTestEvidenceSink,
    ): SimpleV1AckFrame {
        val probe = data.subject as? SimpleV1FieldProbe
            ?: throw IllegalArgumentException(
                "Field Test inbound committer requires FieldProbe DATA",
            )
        // Persisting comes first, so if the sink throws, the exception propagates and no ACK is
        // built; the returned ID goes to the ACK builder.
        val durableEvidenceId = evidenceSink.persistReceive(probe, peerNodeId)
        return SimpleV1Acknowledgements.forCommittedFieldProbe(
            data,
            durableEvidenceId,
        )
    }
}
