/*
 * Keeps one node's exit route state behind a single lock: either a W0 root label granted through
 * the gateway lease authority, or a label derived from a parent that ExitParentSelector picks from
 * direct neighbor observations, plus destination breadcrumbs used to route traffic back down. Each
 * public method takes the lock, drops stale state for the caller's `now`, usually recomputes the
 * route, then mutates and returns a snapshot or a validation result. Root and parent-derived
 * labels draw from the shared `labelSequence`, and every label change goes through
 * publishLocalLabelLocked, which discards the local presence pulse and self breadcrumb tied to the
 * old sequence. Neighbor and breadcrumb maps are capped, and eviction follows the comparators in
 * the companion object.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.BreadcrumbExtension
import com.alvora.c2r.core.routing.DestinationBreadcrumb
import com.alvora.c2r.core.routing.DestinationBreadcrumbPolicy
import com.alvora.c2r.core.routing.DownstreamTransferRejection
import com.alvora.c2r.core.routing.DownstreamTransferValidation
import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.ExitParentDecisionReason
import com.alvora.c2r.core.routing.ExitParentSelector
import com.alvora.c2r.core.routing.ExitParentState
import com.alvora.c2r.core.routing.GatewayLeaseDecision
import com.alvora.c2r.core.routing.GatewayLeaseRejection
import com.alvora.c2r.core.routing.GatewayLeaseReplayFloor
import com.alvora.c2r.core.routing.GatewayRuntimeEvidence
import com.alvora.c2r.core.routing.PairProposal
import com.alvora.c2r.core.routing.PresencePulse
import com.alvora.c2r.core.routing.SelectedExitParent
import com.alvora.c2r.core.routing.UpstreamRouteBinding
import com.alvora.c2r.core.routing.UpstreamTransferRejection
import com.alvora.c2r.core.routing.UpstreamTransferValidation
import com.alvora.c2r.core.routing.UpstreamTransferValidator
import com.alvora.c2r.core.routing.VerifiedGatewayLease
import com.alvora.c2r.core.routing.WorstLinkClass
import com.alvora.c2r.platform.SimpleV1AdvertisedGradient

/**
 * Thread-safe aggregate of the local exit route, direct neighbor labels and destination
 * breadcrumbs. All state changes happen while holding a single lock.
 */
class SimpleV1ExitRouteController(
    private val localNodeId: NodeId,
    lowerWHold: DurationMillis = ExitParentSelector.DEFAULT_LOWER_W_HOLD,
    private val maximumNeighborLabels: Int = 128,
    private val maximumBreadcrumbs: Int = DEFAULT_MAXIMUM_BREADCRUMBS,
    private val presenceLifetime: DurationMillis = DEFAULT_PRESENCE_LIFETIME,
    private val presenceRenewBefore: DurationMillis = DEFAULT_PRESENCE_RENEW_BEFORE,
    private val gatewayLeaseAuthority: SimpleV1GatewayLeaseAuthority = CoreSimpleV1GatewayLeaseAuthority(),
) {
    /**
     * Monitor for every public method; the *Locked helpers assume the caller already holds it.
     */
    private val lock = Any()
    /**
     * The selector holds only configuration here; the previous decision is passed back to it as
     * `parentState` on each select call.
     */
    private val parentSelector = ExitParentSelector(
        lowerWHold = lowerWHold,
        maximumNeighborLabels = maximumNeighborLabels,
    )
    /**
     * Keyed by the label owner of each observation; the local node's own labels are never stored.
     */
    private val neighbors = linkedMapOf<NodeId, SimpleV1DirectNeighborObservation>()
    /**
     * Keyed by destination node id; the entry under `localNodeId` is this node's own presence
     * breadcrumb.
     */
    private val breadcrumbs = linkedMapOf<NodeId, BreadcrumbEntry>()
    /**
     * Only ever advanced through GatewayLeaseReplayFloor.merge, whatever the lease decision was.
     */
    private var replayFloor: GatewayLeaseReplayFloor = GatewayLeaseReplayFloor.Empty
    /**
     * Non-null only after an accepted lease and cleared in recomputeLocked once the label stops
     * being fresh.
     */
    private var rootLabel: ExitLabel? = null
    private var localLabel: ExitLabel? = null
    private var parentState = ExitParentState()
    /**
     * Last committed ExitLabel sequence, shared by W0 and parent-derived labels.
     */
    private var labelSequence = 0L
    /**
     * parentSequence of the selected parent when the local label was last derived from it; a
     * different value forces a new label.
     */
    private var publishedParentSequence: Long? = null
    private var presenceSequence = 0L
    private var localPresence: LocalPresence? = null
    private var gatewayLeaseDecision: GatewayLeaseDecision? = null
    /**
     * Reported in snapshots; set by parent selection or to PARENT_LOST when a root label takes
     * over.
     */
    private var lastParentDecisionReason: ExitParentDecisionReason? = null

    init {
        // Presence renewal must be strictly shorter than the lifetime; the defaults of 60000 and
        // 15000 ms satisfy this.
        require(maximumNeighborLabels in 1..1024) { "maximum neighbor labels is out of bounds" }
        require(maximumBreadcrumbs in 1..ABSOLUTE_MAXIMUM_BREADCRUMBS) { "maximum breadcrumbs is out of bounds" }
        require(presenceLifetime.value > 0L) { "presence lifetime must be positive" }
        require(presenceRenewBefore.value in 1L..<presenceLifetime.value) {
            "presence renewal interval must be positive and shorter than lifetime"
        }
    }

    fun updateGatewayLease(
        runtimeEvidence: GatewayRuntimeEvidence,
        lease: VerifiedGatewayLease?,
        now: EpochMillis,
    ): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        // Only proposed here: labelSequence is committed on acceptance, so a rejected lease does
        // not consume a number. With labelSequence 7 the authority is asked to sign sequence 8.
        val proposedSequence = labelSequence.nextValue("ExitLabel sequence")
        val evaluation = gatewayLeaseAuthority.evaluate(
            localNodeId = localNodeId,
            runtimeEvidence = runtimeEvidence,
            lease = lease,
            now = now,
            replayFloor = replayFloor,
            labelSequence = proposedSequence,
        )
        // Merged before looking at the decision, so a rejected evaluation can still raise the
        // replay floor.
        replayFloor = GatewayLeaseReplayFloor.merge(replayFloor, evaluation.replayFloor)
        gatewayLeaseDecision = evaluation.decision

        if (evaluation.decision is GatewayLeaseDecision.Accepted) {
            val accepted = evaluation.rootLabel
                ?: throw IllegalArgumentException("accepted Gateway lease must produce W0")
            // The authority's W0 label must be owned by and exit at this node, have w 0 and still
            // be fresh; anything else throws IllegalArgumentException with the lock released.
            require(
                accepted.ownerNodeId == localNodeId &&
                    accepted.exitNodeId == localNodeId &&
                    accepted.w == 0 &&
                    accepted.isFresh(now),
            ) { "Gateway lease authority returned an invalid W0 label" }
            require(accepted.sequence == proposedSequence) {
                "Gateway lease authority must use the proposed label sequence"
            }
            labelSequence = proposedSequence
            rootLabel = accepted
            // Cleared so that a later parent-derived label is always republished with a fresh
            // sequence, even if its fields match.
            publishedParentSequence = null
            clearParentForRootLocked()
            publishLocalLabelLocked(accepted)
        } else {
            // rootLabel is nulled before recomputing, so recomputeLocked skips its EXPIRED branch
            // and the authority's own rejection stays in gatewayLeaseDecision. The old W0 local
            // label is then replaced, because publishParentLabelLocked never treats a w 0 label as
            // unchanged.
            rootLabel = null
            recomputeLocked(now)
        }
        snapshotLocked()
    }

    /**
     * Sends runtime evidence of false and no lease; the resulting decision is whatever the
     * authority returns for that input.
     */
    fun clearGatewayLease(now: EpochMillis): SimpleV1ExitRouteSnapshot = updateGatewayLease(
        runtimeEvidence = GatewayRuntimeEvidence(false),
        lease = null,
        now = now,
    )

    fun replaceNeighborExitLabels(
        observations: Collection<SimpleV1DirectNeighborObservation>,
        now: EpochMillis,
    ): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        // Rebuilds the map from scratch: own and stale observations are dropped, each owner keeps
        // its greatest observation under sameOwnerObservationOrder, and the best routes up to the
        // cap survive. Two observations from one owner with sequences 5 and 6 keep the sequence-6
        // one.
        neighbors.clear()
        observations
            .asSequence()
            .filterNot { it.label.ownerNodeId == localNodeId }
            .filter { it.isFresh(now) }
            .groupBy { it.label.ownerNodeId }
            .mapValues { (_, candidates) ->
                candidates.maxWithOrNull(sameOwnerObservationOrder) ?: error("neighbor group cannot be empty")
            }
            .values
            .sortedWith(routeObservationOrder)
            .take(maximumNeighborLabels)
            .forEach { neighbors[it.label.ownerNodeId] = it }
        // Recomputing after the swap lets the selector notice when the current parent vanished
        // from the new set.
        recomputeLocked(now)
        snapshotLocked()
    }

    fun observeNeighborExitLabel(
        observation: SimpleV1DirectNeighborObservation,
        now: EpochMillis,
    ): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        // Cleaning first keeps stale entries from counting toward the cap and from being compared
        // against the new observation.
        cleanupLocked(now)
        if (observation.label.ownerNodeId != localNodeId && observation.isFresh(now)) {
            val previous = neighbors[observation.label.ownerNodeId]
            // A new owner, an identical label, or an observation that is not older under
            // sameOwnerObservationOrder replaces the stored one; equal ranking (compare result 0)
            // also replaces.
            if (
                previous == null ||
                observation.label == previous.label ||
                sameOwnerObservationOrder.compare(observation, previous) >= 0
            ) {
                neighbors[observation.label.ownerNodeId] = observation
            }
            // Runs even when nothing was inserted, and may evict the just-observed neighbor if it
            // ranks worst and is not the selected parent.
            trimNeighborsLocked()
        }
        recomputeLocked(now)
        snapshotLocked()
    }

    /** Drops the label of a direct neighbor and every breadcrumb that routes through it. */
    fun removeDirectNeighbor(
        nodeId: NodeId,
        now: EpochMillis,
    ): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        neighbors.remove(nodeId)
        // Drops breadcrumbs whose next hop or recorded child is the removed node, so no downstream
        // route keeps pointing at it.
        breadcrumbs.entries.removeAll { (_, entry) ->
            entry.local.nextChildNodeId == nodeId ||
                entry.child?.ownerNodeId == nodeId
        }
        recomputeLocked(now)
        snapshotLocked()
    }

    /**
     * Same effect as snapshot: purges expired state, reselects the route and reports it.
     */
    fun tick(now: EpochMillis): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        recomputeLocked(now)
        snapshotLocked()
    }

    fun snapshot(now: EpochMillis): SimpleV1ExitRouteSnapshot = synchronized(lock) {
        recomputeLocked(now)
        snapshotLocked()
    }

    fun localExitLabel(now: EpochMillis): ExitLabel? = synchronized(lock) {
        recomputeLocked(now)
        localLabel
    }

    fun selectedParent(now: EpochMillis): SelectedExitParent? = synchronized(lock) {
        recomputeLocked(now)
        // Goes through selectedParentLocked, so a parent whose current observation no longer
        // supports the selection yields null.
        selectedParentLocked(now)
    }

    /** Returns the compact route state carried in an advertisement. */
    fun advertisementProjection(now: EpochMillis): SimpleV1ExitAdvertisementProjection =
        synchronized(lock) {
            recomputeLocked(now)
            val label = localLabel
            if (label == null) {
                // Without a local label the advertisement carries gradient B and no route fields.
                SimpleV1ExitAdvertisementProjection(SimpleV1AdvertisedGradient.B, null, null, null, null, null, null)
            } else {
                SimpleV1ExitAdvertisementProjection(
                    gradient = SimpleV1AdvertisedGradient.W(label.w),
                    exitNodeId = label.exitNodeId.value,
                    exitEpoch = label.exitEpoch.value,
                    parentNodeId = label.parentNodeId?.value,
                    worstLinkClass = label.worstLinkClass.orderedValue,
                    routeSequence = label.sequence,
                    routeExpiresAtEpochMs = label.expiresAt.value,
                )
            }
        }

    fun upstreamBinding(now: EpochMillis): UpstreamRouteBinding? = synchronized(lock) {
        recomputeLocked(now)
        // A binding is produced only when the selected parent still passes selectedParentLocked;
        // its contents come from parentState.
        selectedParentLocked(now)?.let {
            UpstreamRouteBinding.from(localNodeId = localNodeId, state = parentState)
        }
    }

    /** Validates a transferred proposal against the live route generation and direct parent. */
    fun validateUpstreamProposal(
        binding: UpstreamRouteBinding,
        proposal: PairProposal,
        now: EpochMillis,
    ): UpstreamTransferValidation = synchronized(lock) {
        recomputeLocked(now)
        // Checks run from coarse to fine: no parent gives PARENT_LOST, a changed revision gives
        // ROUTE_REVISION_MISMATCH, differing parent, exit, epoch or w gives
        // ROUTE_BINDING_MISMATCH, and only then is the proposal itself validated.
        val selected = parentState.selected
            ?: return UpstreamTransferValidation.Rejected(UpstreamTransferRejection.PARENT_LOST)
        // Both the state revision and the selected parent's revision must match, so a binding made
        // before clearParentForRootLocked or any reselection fails here.
        if (
            parentState.revision != binding.routeRevision ||
            selected.routeRevision != binding.routeRevision
        ) {
            return UpstreamTransferValidation.Rejected(
                UpstreamTransferRejection.ROUTE_REVISION_MISMATCH,
            )
        }
        if (
            selected.parentNodeId != binding.parentNodeId ||
            selected.exitNodeId != binding.exitNodeId ||
            selected.exitEpoch != binding.exitEpoch ||
            selected.w != binding.localW
        ) {
            return UpstreamTransferValidation.Rejected(
                UpstreamTransferRejection.ROUTE_BINDING_MISMATCH,
            )
        }
        UpstreamTransferValidator.validateProposal(binding, proposal)
    }

    /** Validates that the connected peer still matches the selected parent of the bound route. */
    fun validateUpstreamTransfer(
        binding: UpstreamRouteBinding,
        actualConnectedPeerNodeId: NodeId,
        now: EpochMillis,
    ): UpstreamTransferValidation = synchronized(lock) {
        recomputeLocked(now)
        // The bound parent's current observation is passed as null when that neighbor has been
        // removed or expired.
        UpstreamTransferValidator.validateConnectedTransfer(
            binding = binding,
            state = parentState,
            currentParent = neighbors[binding.parentNodeId]?.toCore(),
            actualConnectedPeerNodeId = actualConnectedPeerNodeId,
            now = now,
        )
    }

    /** Reuses the current pulse until it nears expiry; otherwise issues a new one for the local route. */
    fun presencePulse(now: EpochMillis): PresencePulse? = synchronized(lock) {
        recomputeLocked(now)
        val route = localLabel ?: return null
        val existingPresence = localPresence
        // Reuses the pulse while it is for the same route sequence, is fresh and has more than
        // presenceRenewBefore left. With 60000 and 15000 ms, a pulse issued at t=0 expires at
        // 60000 and is reused until t=45000, where 15000 left is no longer greater than 15000.
        if (
            existingPresence != null &&
            existingPresence.routeLabelSequence == route.sequence &&
            existingPresence.pulse.isFresh(now) &&
            existingPresence.pulse.expiresAt.value - now.value > presenceRenewBefore.value
        ) {
            return existingPresence.pulse
        }

        // A pulse never outlives its route label, and boundedAdd keeps the sum from overflowing.
        val expiresAt = minOf(
            route.expiresAt.value,
            now.value.boundedAdd(presenceLifetime.value),
        ).let(::EpochMillis)
        // When route expiry caps the new expiry so it would not extend the current pulse, the
        // existing one is kept instead of burning a sequence. A route expiring at 50000 with a
        // pulse already expiring at 50000 gives min(50000, t+60000) = 50000 at t=40000, so the
        // pulse is reused.
        if (
            existingPresence != null &&
            existingPresence.routeLabelSequence == route.sequence &&
            existingPresence.pulse.isFresh(now) &&
            expiresAt.value <= existingPresence.pulse.expiresAt.value
        ) {
            return existingPresence.pulse
        }

        val nextSequence = presenceSequence.nextValue("presence sequence")
        val pulse = PresencePulse(
            destinationNodeId = localNodeId,
            pulseSequence = nextSequence,
            exitNodeId = route.exitNodeId,
            exitEpoch = route.exitEpoch,
            expiresAt = expiresAt,
        )
        // The sequence is committed only once the pulse has actually been built.
        presenceSequence = nextSequence
        localPresence = LocalPresence(route.sequence, pulse)
        // Self breadcrumb for the new pulse; publishLocalLabelLocked removes it again when the
        // route sequence changes.
        breadcrumbs[localNodeId] = BreadcrumbEntry(
            local = DestinationBreadcrumb.atDestination(pulse),
        )
        // The trim prefers other destinations as victims, so the self breadcrumb is evicted only
        // if it is the sole entry.
        trimBreadcrumbsLocked()
        return pulse
    }

    fun observeChildBreadcrumb(
        child: DestinationBreadcrumb,
        directChildExpiresAt: EpochMillis,
        now: EpochMillis,
    ): BreadcrumbExtension = synchronized(lock) {
        cleanupLocked(now)
        val extension = DestinationBreadcrumbPolicy.extendFromChild(
            localNodeId = localNodeId,
            child = child,
            directChildExpiresAt = directChildExpiresAt,
            now = now,
        )
        if (extension is BreadcrumbExtension.Accepted) {
            val candidate = extension.breadcrumb
            val previous = breadcrumbs[candidate.destinationNodeId]
            // The stored entry is replaced only when the preferred result equals the candidate;
            // the extension is returned either way.
            val preferred = DestinationBreadcrumbPolicy.prefer(previous?.local, candidate, now)
            if (preferred == candidate) {
                // Keeping the child breadcrumb and its direct expiry lets cleanupLocked drop this
                // entry as soon as the child or the direct link expires.
                breadcrumbs[candidate.destinationNodeId] = BreadcrumbEntry(
                    local = candidate,
                    child = child,
                    directChildExpiresAt = directChildExpiresAt,
                )
            }
            trimBreadcrumbsLocked()
        }
        extension
    }

    fun observePresencePulse(
        pulse: PresencePulse,
        previousHopNodeId: NodeId,
        childDistanceToDestination: Int,
        directChildExpiresAt: EpochMillis,
        now: EpochMillis,
    ): BreadcrumbExtension = synchronized(lock) {
        cleanupLocked(now)
        val extension = DestinationBreadcrumbPolicy.extendFromPresenceHop(
            localNodeId = localNodeId,
            previousHopNodeId = previousHopNodeId,
            pulse = pulse,
            childDistanceToDestination = childDistanceToDestination,
            directChildExpiresAt = directChildExpiresAt,
            now = now,
        )
        if (extension is BreadcrumbExtension.Accepted) {
            val previous = breadcrumbs[pulse.destinationNodeId]?.local
            val candidate = extension.breadcrumb
            // A newer pulse sequence wins; at equal sequence a shorter distance wins. Stored
            // sequence 9 at distance 3 is replaced by sequence 9 at distance 2 but not by sequence
            // 8 at distance 1.
            if (
                previous == null ||
                candidate.pulseSequence > previous.pulseSequence ||
                (
                    candidate.pulseSequence == previous.pulseSequence &&
                        candidate.distanceToDestination < previous.distanceToDestination
                )
            ) {
                // No child breadcrumb is stored here, so cleanupLocked removes this entry only on
                // its own expiry; removeDirectNeighbor removes it through nextChildNodeId.
                breadcrumbs[pulse.destinationNodeId] =
                    BreadcrumbEntry(candidate, directChildExpiresAt = directChildExpiresAt)
                trimBreadcrumbsLocked()
            }
        }
        extension
    }

    fun breadcrumb(destinationNodeId: NodeId, now: EpochMillis): DestinationBreadcrumb? =
        synchronized(lock) {
            cleanupLocked(now)
            breadcrumbs[destinationNodeId]?.local
        }

    fun nextDownstream(
        destinationNodeId: NodeId,
        previousHopNodeId: NodeId?,
        now: EpochMillis,
    ): SimpleV1DownstreamRoute? = synchronized(lock) {
        cleanupLocked(now)
        // Null when there is no breadcrumb, no next child, or the next child is the hop the
        // traffic came from, which would send it straight back.
        val entry = breadcrumbs[destinationNodeId] ?: return@synchronized null
        val nextHopNodeId = entry.local.nextChildNodeId ?: return@synchronized null
        if (previousHopNodeId != null && nextHopNodeId == previousHopNodeId) return@synchronized null
        // The planned next hop stands in as the connected peer, so the same policy check used for
        // real transfers decides whether the route is offered.
        val validation = validateDownstreamLocked(entry, nextHopNodeId, previousHopNodeId, now)
        if (validation !is DownstreamTransferValidation.Accepted) return@synchronized null
        SimpleV1DownstreamRoute(
            destinationNodeId = destinationNodeId,
            nextChildNodeId = nextHopNodeId,
            distanceToDestination = entry.local.distanceToDestination,
            pulseSequence = entry.local.pulseSequence,
            expiresAt = entry.local.expiresAt,
        )
    }

    fun validateDownstreamTransfer(
        destinationNodeId: NodeId,
        actualConnectedPeerNodeId: NodeId,
        previousHopNodeId: NodeId?,
        now: EpochMillis,
    ): DownstreamTransferValidation = synchronized(lock) {
        cleanupLocked(now)
        // A missing entry is reported as BREADCRUMB_STALE because cleanupLocked has just removed
        // every expired one.
        val entry = breadcrumbs[destinationNodeId]
            ?: return@synchronized DownstreamTransferValidation.Rejected(
                DownstreamTransferRejection.BREADCRUMB_STALE,
            )
        validateDownstreamLocked(entry, actualConnectedPeerNodeId, previousHopNodeId, now)
    }

    /**
     * Entries made from presence pulses may lack a direct child expiry; `now` is passed in its
     * place.
     */
    private fun validateDownstreamLocked(
        entry: BreadcrumbEntry,
        actualConnectedPeerNodeId: NodeId,
        previousHopNodeId: NodeId?,
        now: EpochMillis,
    ): DownstreamTransferValidation = DestinationBreadcrumbPolicy.validateDownstreamTransfer(
        local = entry.local,
        child = entry.child,
        actualConnectedPeerNodeId = actualConnectedPeerNodeId,
        previousHopNodeId = previousHopNodeId,
        directChildExpiresAt = entry.directChildExpiresAt ?: now,
        now = now,
    )

    /**
     * A fresh root label always wins and skips parent selection; an expired one is dropped,
     * recorded as an EXPIRED rejection and unpublished, then parent selection runs as for a
     * non-gateway node.
     */
    private fun recomputeLocked(now: EpochMillis) {
        cleanupLocked(now)
        rootLabel?.let { root ->
            if (root.isFresh(now)) {
                clearParentForRootLocked()
                publishLocalLabelLocked(root)
                return
            }
            rootLabel = null
            gatewayLeaseDecision = GatewayLeaseDecision.Rejected(
                GatewayLeaseRejection.EXPIRED,
            )
            publishLocalLabelLocked(null)
        }

        // The previous state is passed so the selector can apply its hold for lower-W parents
        // across calls.
        val decision = parentSelector.select(
            localNodeId = localNodeId,
            observations = neighbors.values.map { it.toCore() },
            previous = parentState,
            now = now,
        )
        parentState = decision.state
        lastParentDecisionReason = decision.reason
        publishParentLabelLocked(parentState.selected)
    }

    /**
     * Beyond existing, the parent must still be a fresh neighbor on the same exit and epoch with a
     * w strictly below ours, and the selection must not have expired. With selected w 3 the
     * neighbor must advertise w 2 or less.
     */
    private fun selectedParentLocked(now: EpochMillis): SelectedExitParent? {
        if (rootLabel?.isFresh(now) == true) return null
        val selected = parentState.selected ?: return null
        val observation = neighbors[selected.parentNodeId]?.toCore()
            ?: return null
        val stale = !observation.isFresh(now) ||
            observation.label.exitNodeId != selected.exitNodeId ||
            observation.label.exitEpoch != selected.exitEpoch ||
            observation.label.w >= selected.w ||
            now >= selected.expiresAt
        return selected.takeUnless { stale }
    }

    private fun publishParentLabelLocked(selected: SelectedExitParent?) {
        if (selected == null) {
            publishedParentSequence = null
            publishLocalLabelLocked(null)
            return
        }
        val current = localLabel
        // w > 0 keeps a W0 root label from ever counting as an unchanged parent-derived label, and
        // the parentSequence check forces a new label whenever the parent's own sequence moves.
        val unchanged = current != null &&
            current.w > 0 &&
            current.exitNodeId == selected.exitNodeId &&
            current.exitEpoch == selected.exitEpoch &&
            current.w == selected.w &&
            current.parentNodeId == selected.parentNodeId &&
            current.worstLinkClass == selected.worstLinkClass &&
            current.expiresAt == selected.expiresAt &&
            publishedParentSequence == selected.parentSequence
        if (unchanged) return

        // Each real change consumes a sequence, so advertised labels keep increasing across root
        // and parent modes.
        val nextSequence = labelSequence.nextValue("ExitLabel sequence")
        labelSequence = nextSequence
        publishedParentSequence = selected.parentSequence
        publishLocalLabelLocked(selected.toExitLabel(localNodeId, nextSequence))
    }

    private fun publishLocalLabelLocked(label: ExitLabel?) {
        // Only the sequence is compared; replacing null with null or relabelling with the same
        // sequence keeps the presence state.
        val changed = localLabel?.sequence != label?.sequence
        localLabel = label
        if (changed) {
            // The pulse and self breadcrumb describe the old route, so both are dropped and
            // presencePulse will issue a new one.
            localPresence = null
            breadcrumbs.remove(localNodeId)
        }
    }

    private fun clearParentForRootLocked() {
        if (parentState.selected == null && parentState.pendingLowerWParent == null) return
        // Bumping the revision makes existing upstream bindings fail with ROUTE_REVISION_MISMATCH
        // once this node becomes a root.
        parentState = ExitParentState(null, null, parentState.revision.nextValue("route revision"))
        lastParentDecisionReason = ExitParentDecisionReason.PARENT_LOST
    }

    private fun cleanupLocked(now: EpochMillis) {
        neighbors.entries.removeAll { (_, observation) -> !observation.isFresh(now) }
        // An entry goes when its own breadcrumb is stale; entries with a child also go when the
        // child is stale, the direct expiry is missing, or `now` has reached it.
        breadcrumbs.entries.removeAll { (_, entry) ->
            !entry.local.isFresh(now) ||
                (entry.child != null && (
                    !entry.child.isFresh(now) ||
                        entry.directChildExpiresAt == null ||
                        now >= entry.directChildExpiresAt
                    ))
        }
        // Stale pulses are forgotten so presencePulse issues a new one rather than reusing an
        // expired pulse.
        localPresence = localPresence?.takeIf { it.pulse.isFresh(now) }
    }

    private fun trimNeighborsLocked() {
        while (neighbors.size > maximumNeighborLabels) {
            val selectedParentId = parentState.selected?.parentNodeId
            // The maximum under routeObservationOrder is the worst route: worst link class of
            // label and local edge, then w+1, then older sequence, earlier effective expiry, and
            // owner id. The selected parent is spared unless it is the only neighbor left.
            val victim = neighbors.values
                .filterNot { it.label.ownerNodeId == selectedParentId }
                .ifEmpty { neighbors.values.toList() }
                .maxWithOrNull(routeObservationOrder)
                ?: break
            neighbors.remove(victim.label.ownerNodeId)
        }
    }

    private fun trimBreadcrumbsLocked() {
        while (breadcrumbs.size > maximumBreadcrumbs) {
            // The minimum under breadcrumbEvictionOrder goes first: earliest expiry, then lower
            // pulse sequence, greater distance, then destination id.
            val victim = breadcrumbs.values
                .filterNot { it.local.destinationNodeId == localNodeId }
                .ifEmpty { breadcrumbs.values.toList() }
                .minWithOrNull(breadcrumbEvictionOrder)
                ?: break
            breadcrumbs.remove(victim.local.destinationNodeId)
        }
    }

    /**
     * Reports parentState directly, without the staleness checks of selectedParentLocked.
     */
    private fun snapshotLocked(): SimpleV1ExitRouteSnapshot {
        val selected = parentState.selected
        return SimpleV1ExitRouteSnapshot(
            localLabel = localLabel,
            selectedParent = selected,
            upstreamBinding = selected?.let {
                UpstreamRouteBinding.from(localNodeId = localNodeId, state = parentState)
            },
            lastParentDecisionReason = lastParentDecisionReason,
            gatewayLeaseDecision = gatewayLeaseDecision,
            neighborCount = neighbors.size,
            breadcrumbCount = breadcrumbs.size,
        )
    }

    /**
     * `child` and `directChildExpiresAt` are set only for breadcrumbs extended from a child
     * breadcrumb; pulse-derived entries set the direct expiry only.
     */
    private data class BreadcrumbEntry(
        val local: DestinationBreadcrumb,
        val child: DestinationBreadcrumb? = null,
        val directChildExpiresAt: EpochMillis? = null,
    )

    /**
     * Ties a pulse to the label sequence it was issued for, so a relabelled route never reuses it.
     */
    private data class LocalPresence(
        val routeLabelSequence: Long,
        val pulse: PresencePulse,
    )

    private companion object {
        const val ABSOLUTE_MAXIMUM_BREADCRUMBS = 1024
        const val DEFAULT_MAXIMUM_BREADCRUMBS = 256
        private val DEFAULT_PRESENCE_LIFETIME = DurationMillis(60_000L)
        private val DEFAULT_PRESENCE_RENEW_BEFORE = DurationMillis(15_000L)

        /**
         * Greater means preferred: higher label sequence, then later of label and direct expiry,
         * then lower local edge class, with the canonical label string as a final tie-break that
         * keeps the choice deterministic.
         */
        private val sameOwnerObservationOrder =
            compareBy<SimpleV1DirectNeighborObservation>(
                { it.label.sequence },
                { minOf(it.label.expiresAt.value, it.directExpiresAt.value) },
                { -it.localEdgeClass.orderedValue },
                { it.label.canonicalLabel() },
            )

        // Ascending order puts the best route first.
        private val routeObservationOrder =
            compareBy<SimpleV1DirectNeighborObservation>(
                { WorstLinkClass.worst(it.label.worstLinkClass, it.localEdgeClass).orderedValue },
                { 1 + it.label.w },
                { -it.label.sequence },
                { -minOf(it.label.expiresAt.value, it.directExpiresAt.value) },
                { it.label.ownerNodeId.value },
            )

        // Ascending order puts the first breadcrumb to evict first.
        private val breadcrumbEvictionOrder = compareBy<BreadcrumbEntry>(
            { it.local.expiresAt.value },
            { it.local.pulseSequence },
            { -it.local.distanceToDestination },
            { it.local.destinationNodeId.value },
        )

        /**
         * Joins the label fields with "|"; a null parent contributes an empty field. Used only for
         * ordering.
         */
        private fun ExitLabel.canonicalLabel(): String = listOf(
            ownerNodeId.value,
            exitNodeId.value,
            exitEpoch.value.toString(),
            w.toString(),
            parentNodeId?.value.orEmpty(),
            worstLinkClass.orderedValue.toString(),
            expiresAt.value.toString(),
        ).joinToString("|")

        /**
         * Rejects negative values and Long.MAX_VALUE with IllegalStateException so a sequence can
         * never wrap around.
         */
        private fun Long.nextValue(label: String): Long {
            check(this in 0L..<Long.MAX_VALUE) { "$label overflow" }
            return this + 1L
        }

        /**
         * Saturates at Long.MAX_VALUE; callers pass a positive lifetime, so a `now` close to the
         * maximum yields Long.MAX_VALUE instead of overflowing.
         */
        private fun Long.boundedAdd(value: Long): Long =
            if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value
    }
}
