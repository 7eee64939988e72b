/*
 * Records the exit parent chosen from an ExitParentCandidate, stamped with the selection time and
 * route revision, and turns it into the ExitLabel that the local node advertises. Instances come
 * only from from(), which copies the candidate's fields, and the init block rejects any selection
 * whose fields break its bounds.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class SelectedExitParent private constructor(
    val parentNodeId: NodeId,
    val exitNodeId: NodeId,
    val exitEpoch: GatewayEpoch,
    val w: Int,
    val worstLinkClass: WorstLinkClass,
    val parentSequence: Long,
    val expiresAt: EpochMillis,
    val selectedAt: EpochMillis,
    val routeRevision: Long,
) {
    /**
     * Breaking any bound throws IllegalArgumentException out of from(), for example a
     * routeRevision of 0 or an expiresAt equal to selectedAt.
     */
    init {
        require(w in 1..ExitLabel.MAX_W)
        require(parentSequence > 0L)
        require(expiresAt > selectedAt)
        require(routeRevision > 0L)
    }

    /**
     * Leaves out sequence, expiry, selection time and revision, so two selections of the same
     * route compare equal here even when the data class fields differ.
     */
    internal val routeIdentity: ExitParentIdentity
        get() = ExitParentIdentity(
            parentNodeId = parentNodeId,
            exitNodeId = exitNodeId,
            exitEpoch = exitEpoch,
            localW = w,
            worstLinkClass = worstLinkClass,
        )

    /**
     * Builds the exit label that [localNodeId] advertises through this parent.
     */
    fun toExitLabel(
        localNodeId: NodeId,
        sequence: Long,
    ): ExitLabel =
        ExitLabel(
            ownerNodeId = localNodeId,
            exitNodeId = exitNodeId,
            exitEpoch = exitEpoch,
            w = w,
            parentNodeId = parentNodeId,
            worstLinkClass = worstLinkClass,
            sequence = sequence,
            expiresAt = expiresAt,
        )

    companion object {
        internal fun from(
            candidate: ExitParentCandidate,
            selectedAt: EpochMillis,
            routeRevision: Long,
        ): SelectedExitParent =
            SelectedExitParent(
                parentNodeId = candidate.parentNodeId,
                exitNodeId = candidate.exitNodeId,
                exitEpoch = candidate.exitEpoch,
                w = candidate.localW,
                worstLinkClass = candidate.worstLinkClass,
                parentSequence = candidate.parentSequence,
                expiresAt = candidate.expiresAt,
                selectedAt = selectedAt,
                routeRevision = routeRevision,
            )
    }
}
