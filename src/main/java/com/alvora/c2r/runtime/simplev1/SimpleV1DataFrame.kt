/*
 * Defines the DATA frame, which is checked on construction. Its transfer's route revision must
 * match the session's, the subject's canonical size is bounded and record hop counts are capped.
 * It also builds a manifest entry from the transfer and subject.
 */
package com.alvora.c2r.runtime.simplev1

/** A DATA frame. */
public data class SimpleV1DataFrame(
    override val session: SimpleV1SessionIdentity,
    override val senderNodeId: String,
    override val actualPeerNodeId: String,
    val transfer: SimpleV1TransferMetadata,
    val subject: SimpleV1DataSubject,
) : SimpleV1Frame {
    override val family: SimpleV1FrameFamily
        get() = SimpleV1FrameFamily.DATA

    init {
        SimpleV1Validation.requireFrameEndpoint(session, senderNodeId, actualPeerNodeId)
        require(transfer.routeRevision == session.routeRevision) {
            "DATA route revision does not match OPEN/session"
        }
        require(subject.canonicalSizeBytes <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "DATA canonical body is too large"
        }
        if (subject is SimpleV1Record) {
            // Only records carry maxHops, so other subjects skip this check, and a hopCount equal
            // to maxHops still passes.
            require(transfer.hopCount <= subject.maxHops) {
                "DATA hop count exceeds immutable record max hops"
            }
        }
    }

    public val manifestEntry: SimpleV1ManifestEntry
        get() = SimpleV1ManifestEntry(
            workId = transfer.workId,
            subjectType = subject.subjectType,
            subjectId = subject.subjectId,
            subjectHash = subject.subjectHash,
            layer = transfer.layer,
        )
}
