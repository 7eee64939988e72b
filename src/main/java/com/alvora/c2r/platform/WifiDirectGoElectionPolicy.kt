/*
 * Decides which of two Wi-Fi Direct peers becomes group owner. A peer with a usable gradient beats
 * one without, and the lower gradient wins. Ties fall back to comparing normalized election keys.
 * decide checks both candidates, computes the local outcome and a matching reason string, and
 * returns the local role.
 */
package com.alvora.c2r.platform

object WifiDirectGoElectionPolicy {
    fun decide(
        local: WifiDirectElectionCandidate,
        remote: WifiDirectElectionCandidate,
    ): WifiDirectGoElectionDecision {
        require(local.nodeId.isNotBlank()) { "local node id is required" }
        require(remote.nodeId.isNotBlank()) { "remote node id is required" }
        require(local.nodeId != remote.nodeId) { "cannot elect against the local node" }

        val localGradient = local.usableGradient()
        val remoteGradient = remote.usableGradient()
        // For example, local W2 against remote W5 gives 2 < 5, so local wins; local W3 against a
        // remote with no usable gradient also wins.
        val localWins = when {
            localGradient != null && remoteGradient == null -> true
            localGradient == null && remoteGradient != null -> false
            localGradient != null && remoteGradient != null && localGradient != remoteGradient ->
                localGradient < remoteGradient
            else -> stableElectionKey(local) < stableElectionKey(remote)
        }
        // These branches mirror the localWins branches; "B" marks a side with no usable gradient.
        val reason = when {
            localGradient != null && remoteGradient == null -> "local W$localGradient outranks remote B"
            localGradient == null && remoteGradient != null -> "remote W$remoteGradient outranks local B"
            localGradient != null && remoteGradient != null && localGradient != remoteGradient ->
                "W${minOf(localGradient, remoteGradient)} outranks W${maxOf(localGradient, remoteGradient)}"
            localGradient == null && remoteGradient == null -> "B/B advertised election key"
            else -> "same W rank advertised election key"
        }
        return WifiDirectGoElectionDecision(
            localRole = if (localWins) {
                WifiDirectNegotiatedRole.GROUP_OWNER
            } else {
                WifiDirectNegotiatedRole.CLIENT
            },
            reason = reason,
        )
    }

    /**
     * Applies the same trim-and-lowercase normalization that stableElectionKey uses on election
     * keys.
     */
    fun advertisedElectionKey(nodeId: String): String {
        return nodeId.trim().lowercase()
    }

    // A gradient only counts when it is non-negative and the node has a W role.
    private fun WifiDirectElectionCandidate.usableGradient(): Int? {
        val value = gradient?.takeIf { it >= 0 } ?: return null
        // A gradient of 0 with role "normal_w" yields 0; any other role code yields null.
        return value.takeIf { roleCode in setOf("gateway", "rescue_gateway", "normal_w") }
    }

    private fun stableElectionKey(candidate: WifiDirectElectionCandidate): String {
        val electionKey = candidate.electionKey
            .trim()
            .lowercase()
            .ifBlank { candidate.nodeId.trim().lowercase() }
        // Appending the node id keeps keys distinct when two peers advertise the same election
        // key.
        return "$electionKey:${candidate.nodeId.trim().lowercase()}"
    }
}
