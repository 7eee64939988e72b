/*
 * Models a proof that a direct session with a peer was authenticated, valid over a time window.
 * The interface is sealed, and its only implementation is a private data class reachable through
 * the internal factory. That class's init block rejects a non-positive authentication time and an
 * expiry that is not later than it. isCurrentFor then checks the peer and the window.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * Opaque direct-session proof.
 *
 * Only code inside the module can mint one. [isCurrentFor] checks that the proof belongs to the
 * expected peer and is valid at `now`.
 */
sealed interface AuthenticatedDirectSessionProof {
    val sessionId: DirectSessionId
    val peerNodeId: NodeId
    val authenticatedAt: EpochMillis
    val expiresAt: EpochMillis

    /**
     * The window is half-open: with authenticatedAt 100 and expiresAt 200, now 100 and 199 pass
     * but 200 fails.
     */
    fun isCurrentFor(expectedPeerNodeId: NodeId, now: EpochMillis): Boolean =
        peerNodeId == expectedPeerNodeId &&
            now >= authenticatedAt &&
            now < expiresAt

    companion object {
        internal fun mintForTesting(
            sessionId: DirectSessionId,
            peerNodeId: NodeId,
            authenticatedAt: EpochMillis,
            expiresAt: EpochMillis,
        ): AuthenticatedDirectSessionProof =
            C2rAuthenticatedDirectSessionProof(
                sessionId = sessionId,
                peerNodeId = peerNodeId,
                authenticatedAt = authenticatedAt,
                expiresAt = expiresAt,
            )

        /**
         * Being a data class, two proofs with equal fields compare equal.
         */
        private data class C2rAuthenticatedDirectSessionProof(
            override val sessionId: DirectSessionId,
            override val peerNodeId: NodeId,
            override val authenticatedAt: EpochMillis,
            override val expiresAt: EpochMillis,
        ) : AuthenticatedDirectSessionProof {
            init {
                // A failing require throws IllegalArgumentException, so mintForTesting never
                // returns a proof with an empty or non-positive window.
                require(authenticatedAt.value > 0L) { "direct session authentication time must be positive" }
                require(expiresAt > authenticatedAt) { "direct session proof expiry must be after authentication" }
            }
        }
    }
}
