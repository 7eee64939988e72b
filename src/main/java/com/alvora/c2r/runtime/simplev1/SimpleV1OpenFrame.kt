/*
 * Describes an OPEN frame that carries roles, wire limits, and offered and accepted manifests.
 * Construction throws unless the endpoint, the limits and both manifests validate.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1OpenFrame(
    override val session: SimpleV1SessionIdentity,
    override val senderNodeId: String,
    override val actualPeerNodeId: String,
    val requesterRole: SimpleV1PeerRole,
    val targetRole: SimpleV1PeerRole,
    val limits: SimpleV1WireLimits = SimpleV1ProtocolLimits.REQUIRED_WIRE_LIMITS,
    val offered: List<SimpleV1ManifestEntry>,
    val accepted: List<SimpleV1ManifestEntry>,
) : SimpleV1Frame {
    init {
        SimpleV1Validation.requireFrameEndpoint(session, senderNodeId, actualPeerNodeId)
        // Only the required limits pass, so the equality check on limits in negotiation can never
        // fail for built frames.
        require(limits == SimpleV1ProtocolLimits.REQUIRED_WIRE_LIMITS) {
            "Simple V1 limits must match the frozen protocol limits"
        }
        SimpleV1Validation.requireManifest(offered, "offered")
        SimpleV1Validation.requireManifest(accepted, "accepted")
    }

    override val family = SimpleV1FrameFamily.OPEN
}
