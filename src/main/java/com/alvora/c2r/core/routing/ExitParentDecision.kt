package com.alvora.c2r.core.routing

/** Result of a selector step. */
data class ExitParentDecision(
    val state: ExitParentState,
    val reason: ExitParentDecisionReason,
)
