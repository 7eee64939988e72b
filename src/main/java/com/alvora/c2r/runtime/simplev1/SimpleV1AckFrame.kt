/*
 * An ACK frame that the receiver of a DATA frame sends back. It carries a correlation naming the
 * exact transfer and subject, and a commit payload proving the subject was stored. Construction
 * checks the endpoints and that the commit subtype and its contents match the subject type,
 * identifiers and sender. requireExactCorrelation is then called with the original DATA to check
 * the session, the reversed endpoints and correlation equality.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1AckFrame(
    override val session: SimpleV1SessionIdentity,
    override val senderNodeId: String,
    override val actualPeerNodeId: String,
    val correlation: SimpleV1AckCorrelation,
    val commit: SimpleV1AckCommit,
) : SimpleV1Frame {
    init {
        SimpleV1Validation.requireFrameEndpoint(session, senderNodeId, actualPeerNodeId)
        // The commit subtype must match the correlation's subject type; a mismatch fails the safe
        // cast and throws IllegalArgumentException.
        when (correlation.subjectType) {
            SimpleV1SubjectType.RECORD -> {
                val recordCommit = commit as? SimpleV1RecordCommit
                    ?: throw IllegalArgumentException("Record ACK must carry a committed delivery fact")
                val fact = recordCommit.committedFact
                require(
                    fact.factType == SimpleV1DeliveryFactType.RELAY_STORED ||
                        fact.factType == SimpleV1DeliveryFactType.DESTINATION_STORED,
                ) { "Record ACK fact must be RELAY_STORED or DESTINATION_STORED" }
                // The record ID and content hash must both equal the correlated subject, so a fact
                // for a different record or revision is rejected.
                require(
                    fact.recordId == correlation.subjectId &&
                        fact.recordContentHash == correlation.subjectHash,
                ) { "Record ACK fact does not identify the exact record" }
                // This ties the stored fact to the node sending this ACK.
                require(fact.issuerNodeId == senderNodeId) {
                    "Record ACK fact issuer must be the committing receiver"
                }
            }

            SimpleV1SubjectType.DELIVERY_FACT -> {
                val factCommit = commit as? SimpleV1DeliveryFactCommit
                    ?: throw IllegalArgumentException("DeliveryFact ACK must carry a commit confirmation")
                val confirmation = factCommit.confirmation
                require(
                    confirmation.factId == correlation.subjectId &&
                        confirmation.factHash == correlation.subjectHash,
                ) { "DeliveryFact ACK confirmation does not identify the exact fact" }
                require(confirmation.receiverNodeId == senderNodeId) {
                    "DeliveryFact ACK receiver does not match the committing peer"
                }
                require(!confirmation.isForwardable) {
                    "DeliveryFact commit confirmation must not be forwardable"
                }
            }

            SimpleV1SubjectType.FIELD_PROBE -> {
                val probeCommit = commit as? SimpleV1FieldProbeCommit
                    ?: throw IllegalArgumentException("FieldProbe ACK must carry a committed evidence proof")
                val proof = probeCommit.proof
                // Unlike the other branches, only the hash is compared for probes; the subject ID
                // is not checked against the proof.
                require(proof.subjectHash == correlation.subjectHash) {
                    "FieldProbe ACK proof does not identify the exact probe"
                }
                require(proof.receiverNodeId == senderNodeId) {
                    "FieldProbe ACK receiver does not match the committing peer"
                }
                require(!proof.isForwardable) {
                    "FieldProbe commit proof must not be forwardable"
                }
            }
        }
    }

    override val family: SimpleV1FrameFamily
        get() = SimpleV1FrameFamily.ACK

    /**
     * Throws IllegalArgumentException on the first mismatch. Example: DATA sent from A to B must
     * be answered by an ACK with sender B and actual peer A, in the same session.
     */
    fun requireExactCorrelation(data: SimpleV1DataFrame) {
        require(session == data.session) { "ACK session does not match DATA" }
        require(senderNodeId == data.actualPeerNodeId) {
            "ACK sender is not the DATA receiver"
        }
        require(actualPeerNodeId == data.senderNodeId) {
            "ACK actual peer is not the DATA sender"
        }
        // Data-class equality compares all six correlation fields, so any difference in work,
        // transfer, layer or subject rejects the ACK.
        require(correlation == SimpleV1AckCorrelation.from(data)) {
            "ACK does not exactly correlate to DATA"
        }
        // For records, the fact's intended recipient must be the node that sent the DATA. The cast
        // below relies on init having required a SimpleV1RecordCommit for record correlations.
        if (data.subject is SimpleV1Record) {
            val recordCommit = commit as SimpleV1RecordCommit
            val fact = recordCommit.committedFact
            require(
                fact.intendedRecipient == SimpleV1OperationalEndpoint.Node(data.senderNodeId),
            ) { "Record ACK fact is not addressed to the DATA sender" }
        }
    }
}
