/*
 * Builds the ACK frame that answers a DATA frame once its subject has been committed, with one
 * builder per subject kind. Each builder reverses the DATA endpoints and copies the correlation
 * from the DATA. It wraps the matching commit subtype, so the SimpleV1AckFrame constructor's
 * checks apply to the result.
 */
package com.alvora.c2r.runtime.simplev1

object SimpleV1Acknowledgements {
    /**
     * The caller supplies the stored fact. The frame constructor throws unless its type is
     * RELAY_STORED or DESTINATION_STORED, its record ID and hash match the DATA, and its issuer is
     * the DATA receiver.
     */
    fun forCommittedRecord(
        data: SimpleV1DataFrame,
        committedFact: SimpleV1DeliveryFact,
    ): SimpleV1AckFrame {
        require(data.subject is SimpleV1Record) { "Record ACK factory requires DATA Record" }
        return SimpleV1AckFrame(
            session = data.session,
            senderNodeId = data.actualPeerNodeId,
            actualPeerNodeId = data.senderNodeId,
            correlation = SimpleV1AckCorrelation.from(data),
            commit = SimpleV1RecordCommit(committedFact),
        )
    }

    fun forCommittedDeliveryFact(data: SimpleV1DataFrame): SimpleV1AckFrame {
        val fact = data.subject as? SimpleV1DeliveryFact
            ?: throw IllegalArgumentException("DeliveryFact ACK factory requires DATA DeliveryFact")
        return SimpleV1AckFrame(
            session = data.session,
            senderNodeId = data.actualPeerNodeId,
            actualPeerNodeId = data.senderNodeId,
            correlation = SimpleV1AckCorrelation.from(data),
            commit = SimpleV1DeliveryFactCommit(
                SimpleV1FactCommitConfirmation.create(
                    fact.receiptId,
                    fact.factHash,
                    data.actualPeerNodeId,
                ),
            ),
        )
    }

    /**
     * durableEvidenceId is passed into the proof together with the probe hash and the receiving
     * node.
     */
    fun forCommittedFieldProbe(
        data: SimpleV1DataFrame,
        durableEvidenceId: String,
    ): SimpleV1AckFrame {
        val probe = data.subject as? SimpleV1FieldProbe
            ?: throw IllegalArgumentException("FieldProbe ACK factory requires DATA FieldProbe")
        return SimpleV1AckFrame(
            session = data.session,
            senderNodeId = data.actualPeerNodeId,
            actualPeerNodeId = data.senderNodeId,
            correlation = SimpleV1AckCorrelation.from(data),
            commit = SimpleV1FieldProbeCommit(
                SimpleV1FieldProbeCommitProof.create(
                    probe.probeHash,
                    data.actualPeerNodeId,
                    durableEvidenceId,
                ),
            ),
        )
    }

    /**
     * Only DATA frames need acknowledging, so ACK frames themselves are never answered.
     */
    fun requiresAcknowledgement(frame: SimpleV1Frame): Boolean = frame is SimpleV1DataFrame
}
