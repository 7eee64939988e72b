/*
 * Records one OPEN exchange between requester and target: both manifests, the work ids each side
 * accepted and control frame sizes capped by init.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.NodeId

data class OpenExchange(
    val binding: OpenSessionBinding,
    val requesterConnectedPeerNodeId: NodeId,
    val targetConnectedPeerNodeId: NodeId,
    val requesterManifest: OpenManifest,
    val targetManifest: OpenManifest,
    val acceptedByRequester: Set<ManifestWorkId>,
    val acceptedByTarget: Set<ManifestWorkId>,
    val requesterControlBytes: Int,
    val targetControlBytes: Int,
) {
    init {
        require(requesterControlBytes in 0..PairSessionCaps.MAX_OPEN_CONTROL_BYTES) {
            "requester OPEN/control frame exceeds the control byte cap"
        }
        require(targetControlBytes in 0..PairSessionCaps.MAX_OPEN_CONTROL_BYTES) {
            "target OPEN/control frame exceeds the control byte cap"
        }
    }

    /**
     * A sender may transfer an entry only when it matches the sender's own manifest exactly and
     * its work id was accepted by the other side, so a requester entry needs acceptedByTarget; any
     * node other than the two bound ids gets false.
     */
    fun acceptsTransfer(senderNodeId: NodeId, entry: OpenManifestEntry): Boolean =
        when (senderNodeId) {
            binding.requesterNodeId ->
                requesterManifest.containsExact(entry) && entry.workId in acceptedByTarget
            binding.targetNodeId ->
                targetManifest.containsExact(entry) && entry.workId in acceptedByRequester
            else -> false
        }
}
