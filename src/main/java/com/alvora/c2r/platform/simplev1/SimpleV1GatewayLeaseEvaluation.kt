package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.GatewayLeaseDecision
import com.alvora.c2r.core.routing.GatewayLeaseReplayFloor

/**
 * Result of evaluating one Simple V1 gateway lease.
 */
data class SimpleV1GatewayLeaseEvaluation(
    val decision: GatewayLeaseDecision,
    val replayFloor: GatewayLeaseReplayFloor,
    val rootLabel: ExitLabel?,
)
