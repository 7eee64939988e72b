/*
 * Picks the next radio session for one device from a state snapshot and the current demands, and
 * returns a decision that carries the updated state. The arbiter holds no state of its own, so
 * round robin, the ordinary cursor and the overdue run advance only when the returned state is
 * passed into the next call. Each call drops expired cooldowns and filters out peers still cooling
 * down. It then tries urgent, bounded overdue and ordinary-cycle selection in that order before
 * falling back to a field test or idle. withPeerCooldown is a separate transform that callers
 * apply to the state between calls.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import kotlin.math.min

/**
 * Deterministic choice of the next radio session for one device.
 *
 * Urgent (`U`) demands are served first, then at most one overdue demand in a row, then the
 * ordinary layer cycle. Within a layer, peers are served round robin. Peers under cooldown are
 * skipped. A field test quantum is granted only when no operational demand is eligible.
 */
class LocalRadioArbiter(
    private val maximumCooldown: DurationMillis = DEFAULT_MAXIMUM_COOLDOWN
) {
    init {
        // With a zero cap, every nonzero request would produce an expiry equal to now, and next()
        // would drop it at once.
        require(maximumCooldown.value > 0) { "maximum peer cooldown must be positive" }
    }

    fun next(
        state: LocalRadioArbiterState,
        operationalDemands: Collection<RadioDemand>,
        fieldTestWaiting: Boolean,
        now: EpochMillis
    ): RadioArbiterDecision {
        // Capping the input bounds the filtering and grouping work done per call.
        require(
            operationalDemands.size <= MAX_OPERATIONAL_DEMANDS
        ) { "operational demand input exceeds $MAX_OPERATIONAL_DEMANDS" }
        // An expiry equal to now counts as expired, and the pruned map is what every returned
        // decision carries forward.
        val activeState = state.copy(
            cooldownUntilByPeer = state.cooldownUntilByPeer
                .filter { (_, expiry) -> expiry > now }
        )
        val eligible = operationalDemands.asSequence()
            .filter { demand ->
                val cooldownUntil = activeState.cooldownUntilByPeer[demand.peerNodeId]
                // Every entry left after pruning lies after now, so in effect a peer is eligible
                // only when it has no cooldown entry.
                cooldownUntil == null || cooldownUntil <= now
            }
            .toList()

        // The urgent path keeps the cursor and the overdue counter as they are, so urgent service
        // neither resets nor extends an overdue run.
        eligible.filter { it.layer == MessageLayer.U }
            .takeIf(List<RadioDemand>::isNotEmpty)
            ?.let { urgent ->
                val selected = selectPeerRoundRobin(urgent, MessageLayer.U, activeState)
                return operationalDecision(
                    state = activeState,
                    demand = selected,
                    reason = OperationalSelectionReason.URGENT,
                    nextOrdinaryCursor = activeState.ordinaryCursor,
                    nextConsecutiveOverdue = activeState.consecutiveOverdueSelections
                )
            }

        // At most one overdue selection in a row before the ordinary cycle resumes.
        if (activeState.consecutiveOverdueSelections < LocalRadioArbiterState.MAX_CONSECUTIVE_OVERDUE) {
            // The counter goes back to 0 only after an ordinary-cycle selection.
            selectOverdue(eligible, activeState, now)?.let { overdue ->
                return operationalDecision(
                    state = activeState,
                    demand = overdue,
                    reason = OperationalSelectionReason.BOUNDED_OVERDUE,
                    nextOrdinaryCursor = activeState.ordinaryCursor,
                    nextConsecutiveOverdue = activeState.consecutiveOverdueSelections + 1
                )
            }
        }

        for (offset in LocalRadioArbiterState.ORDINARY_CYCLE.indices) {
            // If the cycle held four layers and the cursor were 2, the scan would visit indices 2,
            // 3, 0 and 1.
            val cursor = (activeState.ordinaryCursor + offset) % LocalRadioArbiterState.ORDINARY_CYCLE.size
            val layer = LocalRadioArbiterState.ORDINARY_CYCLE[cursor]
            val candidates = eligible.filter { it.layer == layer }
            if (candidates.isNotEmpty()) {
                val selected = selectPeerRoundRobin(candidates, layer, activeState)
                // The cursor moves past the layer actually served, so layers skipped because they
                // were empty come next time before that layer's successor.
                return operationalDecision(
                    state = activeState,
                    demand = selected,
                    reason = OperationalSelectionReason.ORDINARY_CYCLE,
                    nextOrdinaryCursor = (cursor + 1) %
                        LocalRadioArbiterState.ORDINARY_CYCLE.size,
                    nextConsecutiveOverdue = 0
                )
            }
        }

        // Neither the field test nor the idle result touches the service sequence or the cursor.
        return if (fieldTestWaiting) {
            // Reached only when no operational demand is eligible.
            RadioArbiterDecision.FieldTest(
                quantum = FieldTestQuantumState.start(now),
                state = activeState
            )
        } else {
            RadioArbiterDecision.Idle(activeState)
        }
    }

    /**
     * A duration of 0 clears the peer's cooldown, and any other value replaces the existing
     * expiry.
     */
    fun withPeerCooldown(
        state: LocalRadioArbiterState,
        peerNodeId: NodeId,
        now: EpochMillis,
        requestedDuration: Long
    ): LocalRadioArbiterState {
        val updatedCooldowns = state.cooldownUntilByPeer.toMutableMap()
        if (requestedDuration == 0L) {
            updatedCooldowns.remove(peerNodeId)
        } else {
            // A request of 45_000 under the default 30_000 cap at now 1_000 gives an expiry of
            // 31_000.
            val bounded = min(requestedDuration, maximumCooldown.value)
            require(now.value <= Long.MAX_VALUE - bounded) { "peer cooldown expiry overflow" }
            updatedCooldowns[peerNodeId] = EpochMillis(now.value + bounded)
        }
        return state.copy(cooldownUntilByPeer = updatedCooldowns.toMap())
    }

    /**
     * Among non-urgent overdue demands, keeps those with the earliest overdueSince. Ties go to the
     * layer nearest ahead of the cursor, and then to peer round robin within that layer.
     * requireNotNull throws if an overdue demand has no overdueSince.
     */
    private fun selectOverdue(
        demands: List<RadioDemand>,
        state: LocalRadioArbiterState,
        now: EpochMillis
    ): RadioDemand? {
        val overdue = demands.filter { it.layer != MessageLayer.U && it.isOverdue(now) }
        if (overdue.isEmpty()) return null
        val oldestOverdueAt = overdue.minOf { requireNotNull(it.overdueSince) }
        val oldest = overdue.filter { it.overdueSince == oldestOverdueAt }
        val layer = oldest.mapTo(mutableSetOf(), RadioDemand::layer)
            .minBy { ordinaryCycleDistance(state.ordinaryCursor, it) }
        return selectPeerRoundRobin(oldest.filter { it.layer == layer }, layer, state)
    }

    /**
     * Returns how many steps forward from the cursor the layer first appears. A layer absent from
     * the cycle gets Int.MAX_VALUE, so it loses any tie.
     */
    private fun ordinaryCycleDistance(cursor: Int, layer: MessageLayer): Int {
        for (offset in LocalRadioArbiterState.ORDINARY_CYCLE.indices) {
            if (
                LocalRadioArbiterState.ORDINARY_CYCLE[
                    (cursor + offset) % LocalRadioArbiterState.ORDINARY_CYCLE.size
                ] == layer
            ) {
                return offset
            }
        }
        return Int.MAX_VALUE
    }

    private fun selectPeerRoundRobin(
        demands: List<RadioDemand>,
        layer: MessageLayer,
        state: LocalRadioArbiterState
    ): RadioDemand {
        require(demands.isNotEmpty())
        require(demands.all { it.layer == layer })
        // Each peer is first reduced to its single best demand, so a peer with many demands counts
        // once.
        val bestByPeer = demands.groupBy { it.peerNodeId }
            .mapValues { (_, peerDemands) ->
                peerDemands.minWithOrNull(demandWithinPeerOrder)
                    ?: error("peer demand group must not be empty")
            }
        // A peer never served in this layer ranks as Long.MIN_VALUE and goes first; otherwise the
        // least recently served peer wins. Queue time, peer id and demand id then make the choice
        // deterministic.
        return bestByPeer.values.minWithOrNull(
            compareBy<RadioDemand>(
                {
                    state.lastServedSequenceByLayerPeer[
                        LayerPeerKey(layer, it.peerNodeId)
                    ] ?: Long.MIN_VALUE
                },
                { it.firstQueuedAt.value },
                { it.peerNodeId.value },
                { it.demandId.value }
            )
        ) ?: error("eligible peer set must not be empty")
    }

    private fun operationalDecision(
        state: LocalRadioArbiterState,
        demand: RadioDemand,
        reason: OperationalSelectionReason,
        nextOrdinaryCursor: Int,
        nextConsecutiveOverdue: Int
    ): RadioArbiterDecision.Operational {
        // The new sequence is recorded for the served layer and peer, which places that peer last
        // for its layer in the next round robin.
        val nextServiceSequence = state.serviceSequence.checkedNonNegativeIncrement(
            "radio service sequence"
        )
        val lastServed = state.lastServedSequenceByLayerPeer.toMutableMap()
        lastServed[LayerPeerKey(demand.layer, demand.peerNodeId)] = nextServiceSequence
        val nextState = state.copy(
            ordinaryCursor = nextOrdinaryCursor,
            serviceSequence = nextServiceSequence,
            lastServedSequenceByLayerPeer = lastServed.toMap(),
            consecutiveOverdueSelections = nextConsecutiveOverdue
        )
        return RadioArbiterDecision.Operational(
            selection = OperationalSessionSelection(demand, reason),
            state = nextState
        )
    }

    companion object {
        const val MAX_OPERATIONAL_DEMANDS = 1_024
        val DEFAULT_MAXIMUM_COOLDOWN = DurationMillis(30_000L)

        /**
         * Orders one peer's demands by earliest queue time, then direction ordinal, then demand
         * id.
         */
        private val demandWithinPeerOrder = compareBy<RadioDemand>(
            { it.firstQueuedAt.value },
            { it.direction.ordinal },
            { it.demandId.value }
        )
    }
}
