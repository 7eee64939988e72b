/*
 * Decides, without side effects, whether this node acts as its own gateway under an accepted local
 * lease, follows the best remote route, or falls to state B. It uses the lease and route
 * candidates it is given, plus the previous snapshot. Each call merges lease replay floors, asks
 * the lease evaluator for a decision and filters the remote candidates. It then builds a snapshot
 * with backup routes and gives it a revision and a transition reason relative to the previous one.
 * Callers must pass the returned snapshot back as `previous` on the next call, or revisions
 * restart at 1.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * A pure state machine. It contains no network adapter, persistence,
 * clock sampling or other side effect.
 */
class GatewayGradientEngine(
    private val routeValidator: RouteCandidateValidator = RouteCandidateValidator(),
    private val leaseEvaluator: GatewayLeaseEvaluator = GatewayLeaseEvaluator(),
    private val selectionPolicy: RouteSelectionPolicy = RouteSelectionPolicy()
) {
    fun evaluate(
        localNodeId: NodeId,
        runtimeEvidence: GatewayRuntimeEvidence,
        localLease: VerifiedGatewayLease?,
        candidates: Collection<ActiveRouteCandidate>,
        routeState: RouteStreamState,
        previous: GradientSnapshot?,
        durableLeaseReplayFloor: GatewayLeaseReplayFloor,
        now: EpochMillis,
    ): GradientEvaluation {
        // A zero or negative time fails here, before any lease or route work is done.
        require(now.value > 0L) { "gradient evaluation time must be positive" }
        // `eligibleRoutes` repeats this bound, but checking it here rejects oversized input before
        // the lease evaluator runs.
        require(candidates.size <= selectionPolicy.maximumInputCandidates) {
            "route candidate input exceeds ${selectionPolicy.maximumInputCandidates}"
        }

        // The snapshot's replay floor and the durable one are merged before
        // the lease is evaluated.
        val baseLeaseReplayFloor = previous?.leaseReplayFloor ?: GatewayLeaseReplayFloor.Empty
        // On the first evaluation there is no previous snapshot, so `Empty` serves as the base
        // that the durable floor is merged into.
        val mergedLeaseReplayFloor = GatewayLeaseReplayFloor.merge(
            baseLeaseReplayFloor,
            durableLeaseReplayFloor,
        )

        val leaseDecision = leaseEvaluator.evaluate(
            localNodeId = localNodeId,
            runtimeEvidence = runtimeEvidence,
            lease = localLease,
            now = now,
            replayFloor = mergedLeaseReplayFloor,
        )
        // An accepted lease contributes its own floor, so the next evaluation is checked against
        // it. A rejected lease still keeps the merged floor, so earlier floors are not dropped.
        val leaseReplayFloor = when (leaseDecision) {
            is GatewayLeaseDecision.Accepted -> GatewayLeaseReplayFloor.merge(
                mergedLeaseReplayFloor,
                leaseDecision.replayFloor,
            )

            is GatewayLeaseDecision.Rejected -> mergedLeaseReplayFloor
        }

        // Routes are filtered whatever the lease outcome, because they still supply backups when
        // the local lease wins.
        val currentValidCandidates = eligibleRoutes(
            localNodeId = localNodeId,
            candidates = candidates,
            routeState = routeState,
            now = now,
        )

        // The null check also lets `localLease` be passed as non-null to `activateLocalGateway`
        // below.
        val localLeaseActive = leaseDecision is GatewayLeaseDecision.Accepted &&
            localLease != null
        // After sorting by `RouteCandidateOrder`, the first element is the best-ordered route, or
        // null when none survive.
        val selectedRemote = currentValidCandidates.firstOrNull()

        val state: GradientState
        val selectedAt: EpochMillis?
        val backupCandidates: BackupRouteSet
        if (localLeaseActive) {
            state = activateLocalGateway(localLease)
            selectedAt = now
            // Remote parents stay available as backup routes while the local
            // lease is active.
            backupCandidates = selectBackups(
                eligibleParents = currentValidCandidates,
                selectedParentNodeId = null,
            )
        } else if (selectedRemote != null) {
            state = activateRemoteGateway(selectedRemote)
            // A remote selection reports when its route was last verified rather than the
            // evaluation time.
            selectedAt = selectedRemote.lastVerifiedSyncAt
            backupCandidates = selectBackups(
                eligibleParents = currentValidCandidates,
                selectedParentNodeId = selectedRemote.nextHopNodeId,
            )
        } else {
            // With no accepted lease and no eligible route there is nothing to back up, so the
            // backups are empty and the selection time is null.
            state = GradientState.B
            selectedAt = null
            backupCandidates = BackupRouteSet.empty()
        }

        // Revision 0 and `NOT_EVALUATED` are placeholders, replaced by the copy below once the
        // comparison with `previous` is done.
        val validatedSnapshot = GradientSnapshot(
            state = state,
            backupRoutes = backupCandidates,
            leaseReplayFloor = leaseReplayFloor,
            selectedRouteLastVerifiedAt = selectedAt,
            evaluatedAt = now,
            revision = 0L,
            transitionReason = GradientTransitionReason.NOT_EVALUATED,
        )
        // Example: previous revision 4 with an unchanged result keeps revision 4 and its old
        // reason, while a material change yields revision 5 with a new reason.
        val shouldIncrement = previous == null ||
            previous.transitionReason == GradientTransitionReason.NOT_EVALUATED ||
            !validatedSnapshot.materiallyEquals(previous)
        val revision = when {
            previous == null -> 1L
            shouldIncrement -> previous.revision.checkedNonNegativeIncrement("gradient revision")
            else -> previous.revision
        }
        val result = validatedSnapshot.copy(
            revision = revision,
            transitionReason = if (shouldIncrement) {
                transitionReason(previous = previous, current = validatedSnapshot)
            } else {
                // This branch runs only when `shouldIncrement` is false, which requires a non-null
                // `previous`.
                requireNotNull(previous).transitionReason
            },
        )
        // The lease decision is returned even when it was rejected, alongside the snapshot.
        return GradientEvaluation(result, leaseDecision)
    }

    private fun activateLocalGateway(lease: VerifiedGatewayLease): GradientState.W0 =
        LocalGatewayState(
            gatewayNodeId = lease.gatewayNodeId,
            gatewayEpoch = lease.gatewayEpoch,
            leaseId = lease.leaseId,
            leaseHash = lease.leaseHash,
        )

    private fun activateRemoteGateway(selectedRoute: RouteCandidate): GradientState.Wn =
        RemoteGatewayState(selectedRoute = selectedRoute)

    /**
     * Lists the current, valid remote routes in [RouteCandidateOrder], keeping
     * the first per route key. Candidate ids with disagreeing rows are dropped.
     */
    fun eligibleRoutes(
        localNodeId: NodeId,
        candidates: Collection<ActiveRouteCandidate>,
        routeState: RouteStreamState,
        now: EpochMillis,
    ): List<RouteCandidate> {
        require(candidates.size <= selectionPolicy.maximumInputCandidates) {
            "route candidate input exceeds ${selectionPolicy.maximumInputCandidates}"
        }
        // A candidate must first be current for the stream state and time, and then pass the
        // validator. Only its inner `RouteCandidate` is kept.
        val valid = candidates.asSequence()
            .filter { candidate ->
                candidate.isCurrent(routeState = routeState, now = now)
            }
            .filter { candidate ->
                routeValidator.isEligible(localNodeId, candidate, now)
            }
            .map(ActiveRouteCandidate::candidate)
            .toList()

        // Same id with a different signed body is ambiguous. Accepting either
        // version would depend on arrival order, so neither is eligible.
        val nonEquivocatedCandidates = valid.groupBy(RouteCandidate::candidateId)
            .values
            .mapNotNull { sameId ->
                val first = sameId.first()
                // Example: two rows with id X, the same hash but any other difference, fail the
                // `all` check and both are dropped. A lone row always passes.
                first.takeIf { candidate ->
                    sameId.all { it.canonicalCandidateHash == candidate.canonicalCandidateHash && it == candidate }
                }
            }

        // Sorting before `distinctBy` makes the surviving row for each route key the best-ordered
        // one, whatever order `groupBy` produced.
        return nonEquivocatedCandidates.sortedWith(RouteCandidateOrder)
            .distinctBy(RouteCandidate::routeKey)
    }

    private fun selectBackups(
        eligibleParents: List<RouteCandidate>,
        selectedParentNodeId: NodeId?,
    ): BackupRouteSet {
        // This early return is needed. Otherwise the size check in the loop would compare against
        // 0 only after an add, never match, and let every parent through.
        if (selectionPolicy.maximumBackupRoutes == 0) {
            return BackupRouteSet.empty()
        }
        // The currently selected parent is Wn, so it is excluded from W1 even
        // when another route to the same parent would otherwise rank first.
        val excludedParents = linkedSetOf<NodeId>().apply {
            selectedParentNodeId?.let(::add)
        }
        val selected = ArrayList<RouteCandidate>(selectionPolicy.maximumBackupRoutes)
        for (candidate in eligibleParents) {
            // `add` returns false for a next hop already seen, giving at most one backup per
            // parent. Example: A(P), B(P), C(Q) with P selected and a maximum of 2 yields only C.
            if (!excludedParents.add(candidate.nextHopNodeId)) continue
            selected += candidate
            if (selected.size == selectionPolicy.maximumBackupRoutes) break
        }
        return BackupRouteSet.of(selected)
    }

    private fun transitionReason(
        previous: GradientSnapshot?,
        current: GradientSnapshot,
    ): GradientTransitionReason {
        val previousState = previous?.state
        return when (val currentState = current.state) {
            is GradientState.W0 -> GradientTransitionReason.LOCAL_LEASE_VALID
            // A previous W0 or Wn names what was lost. No previous snapshot, or a previous B,
            // gives `NO_VERIFIED_SERVER_ROUTE`.
            GradientState.B -> when (previousState) {
                is GradientState.W0 -> GradientTransitionReason.LOCAL_LEASE_LOST_NO_BACKUP
                is GradientState.Wn -> GradientTransitionReason.ALL_ROUTES_LOST
                else -> GradientTransitionReason.NO_VERIFIED_SERVER_ROUTE
            }

            else -> {
                // This cast assumes every state other than W0 and B is Wn. Any other state throws
                // `ClassCastException`.
                currentState as GradientState.Wn
                when (previousState) {
                    is GradientState.W0 -> GradientTransitionReason.LOCAL_LEASE_LOST_REMOTE_ROUTE_SELECTED
                    is GradientState.Wn -> when {
                        // Example: moving from parent P at rank 3 to parent Q at rank 2 is
                        // `LOWER_RANK_SELECTED`, and at rank 3 or higher it is `PARENT_FAILOVER`.
                        // The same parent with other changes is `ROUTE_SET_CHANGED`.
                        previousState.selectedRoute.nextHopNodeId != currentState.selectedRoute.nextHopNodeId ->
                            if (currentState.rank < previousState.rank) {
                                GradientTransitionReason.LOWER_RANK_SELECTED
                            } else {
                                GradientTransitionReason.PARENT_FAILOVER
                            }

                        else -> GradientTransitionReason.ROUTE_SET_CHANGED
                    }

                    else -> GradientTransitionReason.VERIFIED_ROUTE_SELECTED
                }
            }
        }
    }

    /**
     * Copies only the lease's identity fields, so two leases with equal fields give equal states.
     */
    private data class LocalGatewayState(
        override val gatewayNodeId: NodeId,
        override val gatewayEpoch: GatewayEpoch,
        override val leaseId: GatewayLeaseId,
        override val leaseHash: ContentHash,
    ) : GradientState.W0

    private data class RemoteGatewayState(
        override val selectedRoute: RouteCandidate,
    ) : GradientState.Wn {
        /**
         * A selected route with rank outside 1..`MAX_RANK` makes `activateRemoteGateway` throw,
         * which aborts the whole evaluation.
         */
        init {
            require(rank in 1..RouteCandidate.MAX_RANK) {
                "Wn rank must be in 1..16"
            }
        }
    }
}
