/*
 * Defines a functional interface, which a lambda can implement, that produces a gateway lease
 * evaluation from local and lease state.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.GatewayLeaseReplayFloor
import com.alvora.c2r.core.routing.GatewayRuntimeEvidence
import com.alvora.c2r.core.routing.VerifiedGatewayLease

fun interface SimpleV1GatewayLeaseAuthority {
    /**
     * A null lease must still yield an evaluation.
     */
    fun evaluate(
        localNodeId: NodeId,
        runtimeEvidence: GatewayRuntimeEvidence,
        lease: VerifiedGatewayLease?,
        now: EpochMillis,
        replayFloor: GatewayLeaseReplayFloor,
        labelSequence: Long,
    ): SimpleV1GatewayLeaseEvaluation
}
