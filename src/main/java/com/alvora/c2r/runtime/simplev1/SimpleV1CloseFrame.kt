/*
 * Defines the CLOSE frame. Constructing one checks the endpoints, checks the optional reason
 * code's format and length, and requires an ABORT status to carry a reason.
 */
package com.alvora.c2r.runtime.simplev1

/** A `CLOSE` advisory. */
public data class SimpleV1CloseFrame(
    override val session: SimpleV1SessionIdentity,
    override val senderNodeId: String,
    override val actualPeerNodeId: String,
    val status: SimpleV1CloseStatus,
    val reasonCode: String? = null,
) : SimpleV1Frame {
    override val family: SimpleV1FrameFamily
        get() = SimpleV1FrameFamily.CLOSE

    public val isAdvisory: Boolean
        get() = true

    init {
        SimpleV1Validation.requireFrameEndpoint(session, senderNodeId, actualPeerNodeId)
        reasonCode?.let { SimpleV1Validation.requireId(it, "CLOSE reason code", maximumLength = SimpleV1ProtocolLimits.MAX_CLOSE_REASON_LENGTH) }
        // An ABORT without a reason code throws IllegalArgumentException, while DONE and PARTIAL
        // may omit it.
        require(status != SimpleV1CloseStatus.ABORT || reasonCode != null) {
            "ABORT CLOSE must include a reason code"
        }
    }
}
