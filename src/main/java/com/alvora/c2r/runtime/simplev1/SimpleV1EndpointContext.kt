/*
 * Binds a session to local and peer node IDs; construction fails unless requireFrameEndpoint
 * accepts them with the local node as sender.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1EndpointContext(
    val session: SimpleV1SessionIdentity,
    val localNodeId: String,
    val actualPeerNodeId: String
) {
    init {
        SimpleV1Validation.requireFrameEndpoint(
            session = session,
            senderNodeId = localNodeId,
            actualPeerNodeId = actualPeerNodeId
        )
    }
}
