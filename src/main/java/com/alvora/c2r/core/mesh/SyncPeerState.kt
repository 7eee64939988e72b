/*
 * Holds the last recorded sync phase for one peer, with its update time and an optional short
 * failure code that only the FAILED phase may carry; the init block rejects any other combination.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

public data class SyncPeerState internal constructor(
    val peerNodeId: NodeId,
    val phase: SyncPhase,
    val updatedAt: EpochMillis,
    val failureCode: String? = null,
) {
    init {
        require(updatedAt.value > 0L) { "sync peer-state update time must be positive" }
        if (failureCode != null) {
            require(failureCode.isNotEmpty() && failureCode.length <= MAX_FAILURE_CODE_LENGTH) {
                "sync failure code must contain 1..$MAX_FAILURE_CODE_LENGTH characters"
            }
            // Allows only A–Z, 0–9 and underscore, so "TIMEOUT_3" passes but "timeout" or "E-1"
            // fails.
            require(failureCode.all { it in 'A'..'Z' || it == '_' || it in '0'..'9' }) {
                "sync failure code must be canonical uppercase ASCII"
            }
        }
        require(phase == SyncPhase.FAILED || failureCode == null) { "failure code is valid only for FAILED sync state" }
    }

    public companion object {
        public const val MAX_FAILURE_CODE_LENGTH: Int = 64
    }
}
