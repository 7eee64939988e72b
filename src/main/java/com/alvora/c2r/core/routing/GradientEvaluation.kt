/*
 * Pairs a gradient snapshot with the local gateway lease decision.
 */
package com.alvora.c2r.core.routing

data class GradientEvaluation(
    val snapshot: GradientSnapshot,
    val localLeaseDecision: GatewayLeaseDecision,
)
