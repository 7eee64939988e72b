package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Local proof. Health and session must be bound to the same device node. */
data class GatewayRuntimeEvidence(
    val internetValidated: Boolean,
    val authenticatedSession: AuthenticatedGatewaySession? = null,
) {
    /**
     * Capability needs only validated internet. Activity also needs a session.
     */
    val isGatewayCapable: Boolean
        get() = internetValidated

    /**
     * A null session always yields false.
     */
    fun isGatewayActiveFor(localNodeId: NodeId, now: EpochMillis): Boolean =
        internetValidated &&
            authenticatedSession?.isCurrentFor(localNodeId, now) == true
}
