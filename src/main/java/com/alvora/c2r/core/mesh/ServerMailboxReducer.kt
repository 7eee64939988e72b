/*
 * Folds one mailbox event at a time into an immutable item state and reports whether it was
 * applied, replayed or rejected. The checks run in a fixed order: binding to the item first, then
 * fact-id deduplication, then the per-item fact cap. Only after these is the event merged through
 * state.evolve. Each merge keeps the earliest observed time for its milestone and adds the fact id
 * to the matching set. A rejection or replay returns the input state unchanged.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/**
 * Reduces mailbox events into item state. Replaying an already accepted fact
 * is idempotent; a different event under the same fact id is rejected.
 */
object ServerMailboxReducer {
    /**
     * Cap on accepted facts per item, checked only for new fact ids.
     */
    const val MAX_FACTS_PER_ITEM: Int = 256

    fun reduce(
        state: ServerMailboxItemState,
        event: ServerMailboxEvent,
    ): ServerMailboxReduction {
        bindingRejection(state.item, event)?.let { reason ->
            return ServerMailboxReduction.Rejected(state, reason)
        }

        // This replay lookup runs before the cap check, so an identical replay is still
        // acknowledged when the item already holds 256 facts.
        val existing = state.acceptedFactsById[event.factId]
        if (existing != null) {
            return if (existing == event) {
                ServerMailboxReduction.Accepted(
                    state = state,
                    disposition = ServerMailboxDisposition.IDEMPOTENT_REPLAY,
                )
            } else {
                ServerMailboxReduction.Rejected(
                    state = state,
                    reason = ServerMailboxRejection.FACT_ID_CONFLICT,
                )
            }
        }
        // With 256 accepted facts, any unseen fact id is refused here, whatever its event type.
        if (state.acceptedFactCount >= MAX_FACTS_PER_ITEM) {
            return ServerMailboxReduction.Rejected(
                state = state,
                reason = ServerMailboxRejection.FACT_LIMIT_REACHED,
            )
        }

        val next = when (event) {
            is ServerMailboxEvent.ServerAccepted -> state.evolve(
                event = event,
                serverAcceptedAt = earliest(
                    current = state.serverAcceptedAt,
                    candidate = event.observedAt,
                ),
                serverAcceptanceFactIds = state.serverAcceptanceFactIds + event.factId,
            )

            is ServerMailboxEvent.CourierStored -> {
                // Courier copies are keyed by gateway node, so repeated stores from one gateway
                // merge into a single copy. That copy keeps its earliest store time and
                // accumulates the fact ids.
                val current = state.courierCopies[event.gatewayNodeId]
                val updated = MailboxCourierCopy(
                    gatewayNodeId = event.gatewayNodeId,
                    firstStoredAt = earliest(
                        current = current?.firstStoredAt,
                        candidate = event.observedAt,
                    ),
                    factIds = current?.factIds.orEmpty() + event.factId,
                )
                state.evolve(
                    event = event,
                    courierCopies = state.courierCopies + (event.gatewayNodeId to updated),
                )
            }

            is ServerMailboxEvent.DestinationStored -> state.evolve(
                event = event,
                destinationStoredAt = earliest(
                    current = state.destinationStoredAt,
                    candidate = event.observedAt,
                ),
                destinationFactIds = state.destinationFactIds + event.factId,
            )

            is ServerMailboxEvent.Read -> state.evolve(
                event = event,
                readAt = earliest(
                    current = state.readAt,
                    candidate = event.observedAt,
                ),
                readFactIds = state.readFactIds + event.factId,
            )
        }

        // APPLIED is returned only when a new fact id was merged into the next state.
        return ServerMailboxReduction.Accepted(
            state = next,
            disposition = ServerMailboxDisposition.APPLIED,
        )
    }

    /**
     * The first matching branch wins. When several fields differ, only the earliest failing check
     * is reported.
     */
    private fun bindingRejection(
        item: ServerMailItem,
        event: ServerMailboxEvent,
    ): ServerMailboxRejection? = when {
        event.itemId != item.itemId -> ServerMailboxRejection.ITEM_ID_MISMATCH
        event.recordId != item.recordId -> ServerMailboxRejection.RECORD_ID_MISMATCH
        event.recordHash != item.recordHash -> ServerMailboxRejection.RECORD_HASH_MISMATCH
        // The comparison is strict, so an event observed at exactly the item's creation time
        // passes.
        event.observedAt < item.createdAt -> {
            ServerMailboxRejection.EVENT_PRECEDES_ITEM
        }

        // A destination fact is only valid for an item addressed to that node.
        destinationNodeId(event)?.let { factNodeId ->
            val itemNodeId = (item.finalDestination as? MailboxFinalDestination.Node)?.nodeId
                ?: return@let true
            // For example, a Read fact for node B on an item addressed to node A yields true. An
            // item whose destination is not a Node also yields true via return@let. Courier and
            // server events give null here and skip this check.
            factNodeId != itemNodeId
        } == true -> ServerMailboxRejection.WRONG_FINAL_DESTINATION
        else -> null
    }

    /**
     * Only destination-stored and read facts name a destination node, so only they are checked
     * against the item's final destination.
     */
    private fun destinationNodeId(event: ServerMailboxEvent): NodeId? = when (event) {
        is ServerMailboxEvent.CourierStored -> null
        is ServerMailboxEvent.DestinationStored -> event.fact.destinationNodeId
        is ServerMailboxEvent.Read -> event.fact.destinationNodeId
        is ServerMailboxEvent.ServerAccepted -> null
    }

    /**
     * A tie keeps the current value. For example, with current 1000, a candidate of 900 gives 900
     * and a candidate of 1000 gives 1000. A null current always takes the candidate.
     */
    private fun earliest(
        current: EpochMillis?,
        candidate: EpochMillis,
    ): EpochMillis = if (current == null || candidate < current) candidate else current
}
