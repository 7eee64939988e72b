/*
 * Picks one exit parent per call from direct neighbors' exit labels and carries the choice in an
 * immutable ExitParentState. Each select call drops stale and self-referencing labels and those at
 * the W limit. It ranks the rest by worst link class, then local W, then newer sequence and later
 * expiry, then parent node id, and compares the best with the current parent. A better link class
 * switches at once. An equal class with lower W must stay best for the hold duration across calls
 * before activate replaces the parent and bumps the revision. Callers must pass each returned
 * state back as previous on the next call.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

import kotlin.comparisons.compareBy

/**
 * Deterministic parent selector with ordered candidates and a lower-W hold
 * before switching to a parent with a lower W.
 */
class ExitParentSelector(
    private val lowerWHold: DurationMillis = DEFAULT_LOWER_W_HOLD,
    private val maximumNeighborLabels: Int = DEFAULT_MAXIMUM_NEIGHBOR_LABELS,
) {
    /**
     * Rejects a non-positive hold and a label cap outside 1 to 1024 at construction, so select can
     * rely on both.
     */
    init {
        require(lowerWHold.value > 0L) { "lower-W hold must be positive" }
        require(maximumNeighborLabels in 1..ABSOLUTE_MAXIMUM_NEIGHBOR_LABELS) {
            "maximum neighbor-label input is out of bounds"
        }
    }

    fun select(
        localNodeId: NodeId,
        observations: Collection<DirectNeighborExitLabel>,
        previous: ExitParentState,
        now: EpochMillis,
    ): ExitParentDecision {
        // Oversized input throws instead of being truncated.
        require(observations.size <= maximumNeighborLabels) {
            "neighbor-label input exceeds $maximumNeighborLabels"
        }
        // Drops labels owned by the local node or whose parent is the local node. Sorting before
        // distinctBy keeps only the best-ranked candidate for each route identity.
        val candidates = observations
            .asSequence()
            .filter { it.isFresh(now) }
            .filter { it.label.ownerNodeId != localNodeId }
            .filter { it.label.parentNodeId != localNodeId }
            // Labels with w of 63 or more are skipped.
            .filter { it.label.w < ExitLabel.MAX_W }
            .map(::candidateFrom)
            .sortedWith(candidateOrder)
            .distinctBy { it.routeIdentity }
            .toList()
        val current = previous.selected
        // With no usable candidates, any hold is cleared. Only losing an existing parent bumps the
        // revision; NO_ROUTE leaves it unchanged.
        if (candidates.isEmpty()) {
            return if (current == null) {
                ExitParentDecision(
                    state = previous.copy(pendingLowerWParent = null),
                    reason = ExitParentDecisionReason.NO_ROUTE,
                )
            } else {
                ExitParentDecision(
                    state = previous.copy(
                        selected = null,
                        pendingLowerWParent = null,
                        revision = previous.revision.checkedNonNegativeIncrement("exit route revision"),
                    ),
                    reason = ExitParentDecisionReason.PARENT_LOST,
                )
            }
        }
        val best = candidates.first()
        if (current == null) {
            return activate(previous, best, now, ExitParentDecisionReason.FIRST_PARENT)
        }
        // If the current route is gone from the candidates, the best one is activated at once,
        // reported as PARENT_LOST even though a new parent is chosen.
        val currentCandidate = candidates.firstOrNull { it.routeIdentity == current.routeIdentity }
            ?: return activate(previous, best, now, ExitParentDecisionReason.PARENT_LOST)
        // A retained parent still takes the newest sequence and expiry from its label, with no
        // revision change.
        val refreshedCurrent = current.copy(
            parentSequence = currentCandidate.parentSequence,
            expiresAt = currentCandidate.expiresAt,
        )
        if (best.routeIdentity == current.routeIdentity) {
            return ExitParentDecision(
                state = previous.copy(selected = refreshedCurrent, pendingLowerWParent = null),
                reason = ExitParentDecisionReason.CURRENT_PARENT_RETAINED,
            )
        }
        return when {
            // A lower orderedValue ranks better, so a strictly better worst link switches
            // immediately, with no hold.
            best.worstLinkClass.orderedValue < current.worstLinkClass.orderedValue -> {
                activate(previous, best, now, ExitParentDecisionReason.BETTER_WORST_LINK)
            }
            // Only an equal link class with a lower W goes through the hold. Other differences,
            // such as only a newer sequence, fall through to retain.
            best.worstLinkClass == current.worstLinkClass && best.localW < current.w -> {
                val pending = previous.pendingLowerWParent
                // A new or different lower-W route restarts the hold at now, so the timer follows
                // one route identity at a time.
                if (pending?.routeIdentity != best.routeIdentity) {
                    ExitParentDecision(
                        state = previous.copy(
                            selected = refreshedCurrent,
                            pendingLowerWParent = PendingLowerWParent(best.routeIdentity, firstObservedAt = now),
                        ),
                        reason = ExitParentDecisionReason.LOWER_W_HOLD_STARTED,
                    )
                } else if (now.value - pending.firstObservedAt.value >= lowerWHold.value) {
                    activate(previous, best, now, ExitParentDecisionReason.LOWER_W_STABLE)
                } else {
                    // The pending entry is left as is, so firstObservedAt is not reset.
                    ExitParentDecision(
                        state = previous.copy(selected = refreshedCurrent),
                        reason = ExitParentDecisionReason.LOWER_W_HOLDING,
                    )
                }
            }
            else -> ExitParentDecision(
                state = previous.copy(selected = refreshedCurrent, pendingLowerWParent = null),
                reason = ExitParentDecisionReason.CURRENT_PARENT_RETAINED,
            )
        }
    }

    /**
     * Going through this neighbor adds one hop, so a label w of 5 gives local W 6. The class is
     * the worse of the direct edge and the label's worst link, and expiry is the earlier of the
     * two expiries.
     */
    private fun candidateFrom(observation: DirectNeighborExitLabel): ExitParentCandidate {
        val label = observation.label
        return ExitParentCandidate(
            parentNodeId = label.ownerNodeId,
            exitNodeId = label.exitNodeId,
            exitEpoch = label.exitEpoch,
            parentW = label.w,
            localW = label.w + 1,
            worstLinkClass = WorstLinkClass.worst(observation.localEdgeClass, label.worstLinkClass),
            parentSequence = label.sequence,
            expiresAt = EpochMillis(minOf(label.expiresAt.value, observation.directExpiresAt.value)),
        )
    }

    /**
     * Builds a new state instead of copying, which discards any pending hold. It stamps the parent
     * with the same incremented revision that ExitParentState's init requires to match.
     */
    private fun activate(
        previous: ExitParentState,
        candidate: ExitParentCandidate,
        now: EpochMillis,
        reason: ExitParentDecisionReason,
    ): ExitParentDecision {
        val nextRevision = previous.revision.checkedNonNegativeIncrement("exit route revision")
        return ExitParentDecision(
            state = ExitParentState(
                selected = SelectedExitParent.from(candidate, now, nextRevision),
                pendingLowerWParent = null,
                revision = nextRevision,
            ),
            reason = reason,
        )
    }

    companion object {
        const val DEFAULT_MAXIMUM_NEIGHBOR_LABELS = 128
        const val ABSOLUTE_MAXIMUM_NEIGHBOR_LABELS = 1024
        val DEFAULT_LOWER_W_HOLD: DurationMillis = DurationMillis(2_000L)

        /**
         * Ascending order puts the better link class first, then the lower local W. Negating
         * sequence and expiry prefers the highest sequence and the latest expiry, and the parent
         * node id breaks the remaining ties.
         */
        private val candidateOrder = compareBy<ExitParentCandidate>(
            { it.worstLinkClass.orderedValue },
            { it.localW },
            { -it.parentSequence },
            { -it.expiresAt.value },
            { it.parentNodeId.value },
        )
    }
}
