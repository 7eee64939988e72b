/*
 * Holds one evaluated gradient state with its backup routes, lease replay floor and timing, and
 * rejects combinations that break per-state rules at construction. The constructor is internal, so
 * code outside the module gets snapshots from initial, which starts in B at revision 0.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis

data class GradientSnapshot internal constructor(
    val state: GradientState,
    val backupRoutes: BackupRouteSet,
    val leaseReplayFloor: GatewayLeaseReplayFloor,
    val selectedRouteLastVerifiedAt: EpochMillis?,
    val evaluatedAt: EpochMillis,
    val revision: Long,
    val transitionReason: GradientTransitionReason,
) {
    init {
        require(evaluatedAt.value > 0) { "gradient evaluation time must be positive" }
        require(revision >= 0) { "gradient revision must not be negative" }

        when (state) {
            // B has no selected route, so any verification time is rejected.
            GradientState.B -> require(selectedRouteLastVerifiedAt == null) {
                "B must not retain selected-route verification time"
            }

            is GradientState.W0 -> {
                requireNotNull(selectedRouteLastVerifiedAt) {
                    "W0 must retain lease verification time"
                }
                // The floor must equal the one rebuilt from the W0 state's gateway epoch and lease
                // hash.
                require(leaseReplayFloor == state.leaseReplayFloor()) {
                    "W0 must persist its exact accepted gateway lease replay floor"
                }
            }

            is GradientState.Wn -> {
                require(
                    selectedRouteLastVerifiedAt == state.selectedRoute.lastVerifiedSyncAt,
                ) {
                    "Wn verification time must match the selected route"
                }
                // A candidate whose next hop matches the selected route's next hop fails
                // construction.
                require(backupRoutes.candidates.none { it.nextHopNodeId == state.selectedRoute.nextHopNodeId }) {
                    "selected parent must not also appear as a backup"
                }
            }
        }
    }

    val gradientCode: String
        get() = when (state) {
            GradientState.B -> "B"
            is GradientState.W0 -> "W0"
            is GradientState.Wn -> "W${state.rank}"
        }

    /**
     * Evaluation time, revision, verification time and transition reason are ignored, so
     * re-evaluating to the same state, backups and floor counts as equal.
     */
    fun materiallyEquals(other: GradientSnapshot): Boolean =
        state == other.state &&
            backupRoutes == other.backupRoutes &&
            leaseReplayFloor == other.leaseReplayFloor

    companion object {
        /**
         * at must be positive or the init check throws.
         */
        fun initial(
            at: EpochMillis,
            leaseReplayFloor: GatewayLeaseReplayFloor,
        ): GradientSnapshot = GradientSnapshot(
            state = GradientState.B,
            backupRoutes = BackupRouteSet.empty(),
            leaseReplayFloor = leaseReplayFloor,
            selectedRouteLastVerifiedAt = null,
            evaluatedAt = at,
            revision = 0,
            transitionReason = GradientTransitionReason.NOT_EVALUATED,
        )
    }
}
