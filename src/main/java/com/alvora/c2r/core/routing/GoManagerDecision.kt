/*
 * Bundles one manager verdict: action, reason, lifecycle, flush flag, and record and byte counts;
 * both computed flags derive solely from the lifecycle value.
 */
package com.alvora.c2r.core.routing

data class GoManagerDecision(
    val action: GoAction,
    val reason: GoDecisionReason,
    val lifecycle: GoGroupLifecycle,
    val flushRequired: Boolean,
    val committedRecordCount: Int,
    val custodyAcceptedRecordCount: Int,
    val deferredRecordCount: Int,
    val permanentlyRejectedRecordCount: Int,
    val committedBytes: Long,
) {
    val isGroupReleased: Boolean
        get() = lifecycle == GoGroupLifecycle.GROUP_RELEASED

    val requiresForcedRemoval: Boolean
        get() = lifecycle == GoGroupLifecycle.ABORTED
}
