/*
 * Models a gateway session bound to one local node and valid over a half-open time window from
 * authenticatedAt up to expiresAt. Both companion factories build a private data class whose init
 * block rejects a non-positive start time and an expiry that is not after the start.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

interface AuthenticatedGatewaySession {
    val localNodeId: NodeId
    val sessionId: GatewaySessionId
    val authenticatedAt: EpochMillis
    val expiresAt: EpochMillis

    /**
     * True when the node matches and authenticatedAt <= now < expiresAt; with a window of 1000 to
     * 5000, now 1000 and 4999 pass, 5000 fails, and a different node fails at any time.
     */
    fun isCurrentFor(expectedLocalNodeId: NodeId, now: EpochMillis): Boolean {
        return localNodeId == expectedLocalNodeId &&
            now >= authenticatedAt &&
            now < expiresAt
    }

    companion object {
        /**
         * The observed time becomes authenticatedAt; bad times throw IllegalArgumentException from
         * the init checks.
         */
        fun fromValidatedServerHello(
            localNodeId: NodeId,
            sessionId: GatewaySessionId,
            observedAt: EpochMillis,
            expiresAt: EpochMillis,
        ): AuthenticatedGatewaySession = C2rAuthenticatedGatewaySession(
            localNodeId = localNodeId,
            sessionId = sessionId,
            authenticatedAt = observedAt,
            expiresAt = expiresAt,
        )

        internal fun mintForTesting(
            localNodeId: NodeId,
            sessionId: GatewaySessionId,
            authenticatedAt: EpochMillis,
            expiresAt: EpochMillis,
        ): AuthenticatedGatewaySession = C2rAuthenticatedGatewaySession(
            localNodeId = localNodeId,
            sessionId = sessionId,
            authenticatedAt = authenticatedAt,
            expiresAt = expiresAt,
        )

        /**
         * Private, so outside code gets instances through the factories; equality compares all
         * four fields.
         */
        private data class C2rAuthenticatedGatewaySession(
            override val localNodeId: NodeId,
            override val sessionId: GatewaySessionId,
            override val authenticatedAt: EpochMillis,
            override val expiresAt: EpochMillis,
        ) : AuthenticatedGatewaySession {
            init {
                require(authenticatedAt.value > 0L) { "gateway session authentication time must be positive" }
                require(expiresAt > authenticatedAt) { "gateway session expiry must be after authentication" }
            }
        }
    }
}
