/*
 * Holds an arbiter's scheduling state as an immutable value: a cursor into a fixed weighted cycle
 * of layers, a service counter, last-served sequences per layer and peer, per-peer cooldown
 * deadlines and a count of overdue selections, with init rejecting values out of range.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class LocalRadioArbiterState(
    val ordinaryCursor: Int = 0,
    val serviceSequence: Long = 0,
    val lastServedSequenceByLayerPeer: Map<LayerPeerKey, Long> = emptyMap(),
    val cooldownUntilByPeer: Map<NodeId, EpochMillis> = emptyMap(),
    val consecutiveOverdueSelections: Int = 0,
) {
    init {
        require(ordinaryCursor in ORDINARY_CYCLE.indices) { "ordinary cursor is out of bounds" }
        require(serviceSequence >= 0) { "service sequence must not be negative" }
        require(
            lastServedSequenceByLayerPeer.values.all { sequence -> sequence in 1..serviceSequence },
        ) { "last-served sequence must belong to this arbiter state" }
        require(consecutiveOverdueSelections in 0..MAX_CONSECUTIVE_OVERDUE) {
            "consecutive overdue selection count is out of bounds"
        }
    }

    companion object {
        /**
         * Seven slots give N four turns, P two and D one per cycle; U never appears here.
         */
        val ORDINARY_CYCLE: List<MessageLayer> = listOf(
            MessageLayer.N,
            MessageLayer.N,
            MessageLayer.N,
            MessageLayer.N,
            MessageLayer.P,
            MessageLayer.P,
            MessageLayer.D,
        )

        /**
         * With a limit of 1, consecutiveOverdueSelections can only be 0 or 1.
         */
        const val MAX_CONSECUTIVE_OVERDUE: Int = 1
    }
}
