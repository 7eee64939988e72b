/*
 * Holds what the server knows about one mail item: when it was accepted, courier copies per node,
 * when it was stored at the destination and read, the fact ids behind each of these, and every
 * accepted event by fact id. Because the constructor is private, a state is created only by
 * `initial`, which leaves every field null or empty, and each change goes through `evolve`, which
 * returns a new instance. Retention is derived on each access from the item's final destination
 * and whether a destination storage time exists.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Immutable per-item mailbox state; collections are copied on construction. */
class ServerMailboxItemState private constructor(
    val item: ServerMailItem,
    val serverAcceptedAt: EpochMillis?,
    serverAcceptanceFactIds: Set<MailboxFactId>,
    courierCopies: Map<NodeId, MailboxCourierCopy>,
    val destinationStoredAt: EpochMillis?,
    destinationFactIds: Set<MailboxFactId>,
    val readAt: EpochMillis?,
    readFactIds: Set<MailboxFactId>,
    acceptedFactsById: Map<MailboxFactId, ServerMailboxEvent>,
) {
    val serverAcceptanceFactIds: Set<MailboxFactId> = serverAcceptanceFactIds.toSet()
    val courierCopies: Map<NodeId, MailboxCourierCopy> = courierCopies.toMap()
    val destinationFactIds: Set<MailboxFactId> = destinationFactIds.toSet()
    val readFactIds: Set<MailboxFactId> = readFactIds.toSet()
    internal val acceptedFactsById: Map<MailboxFactId, ServerMailboxEvent> = acceptedFactsById.toMap()
    /**
     * This counts distinct fact ids, so applying a second event with the same factId replaces the
     * stored entry and leaves the count unchanged.
     */
    val acceptedFactCount: Int get() = acceptedFactsById.size

    /**
     * For example, an item bound for a Node with destinationStoredAt still null must be retained,
     * and once that time is set its retention becomes EXACT_DESTINATION_FACT_RECORDED.
     * Server-bound items never count as downlink items.
     */
    val retention: ServerMailRetention
        get() = when (item.finalDestination) {
            MailboxFinalDestination.Server -> ServerMailRetention.NOT_A_DOWNLINK_ITEM
            is MailboxFinalDestination.Node -> if (destinationStoredAt == null) {
                ServerMailRetention.RETAIN_UNTIL_EXACT_DESTINATION_FACT
            } else {
                ServerMailRetention.EXACT_DESTINATION_FACT_RECORDED
            }
        }

    /**
     * This is true only for a Node-bound item that has no destination storage time yet.
     */
    val serverMustRetainDownlink: Boolean
        get() = retention == ServerMailRetention.RETAIN_UNTIL_EXACT_DESTINATION_FACT

    /**
     * Callers pass only the fields the event changes, and the defaults carry every other value
     * forward. The event is not checked against the item or the fields here, but it is always
     * added to acceptedFactsById under its factId, replacing any earlier entry with that id.
     */
    internal fun evolve(
        event: ServerMailboxEvent,
        serverAcceptedAt: EpochMillis? = this.serverAcceptedAt,
        serverAcceptanceFactIds: Set<MailboxFactId> = this.serverAcceptanceFactIds,
        courierCopies: Map<NodeId, MailboxCourierCopy> = this.courierCopies,
        destinationStoredAt: EpochMillis? = this.destinationStoredAt,
        destinationFactIds: Set<MailboxFactId> = this.destinationFactIds,
        readAt: EpochMillis? = this.readAt,
        readFactIds: Set<MailboxFactId> = this.readFactIds,
    ): ServerMailboxItemState = ServerMailboxItemState(
        item = item,
        serverAcceptedAt = serverAcceptedAt,
        serverAcceptanceFactIds = serverAcceptanceFactIds,
        courierCopies = courierCopies,
        destinationStoredAt = destinationStoredAt,
        destinationFactIds = destinationFactIds,
        readAt = readAt,
        readFactIds = readFactIds,
        acceptedFactsById = acceptedFactsById + (event.factId to event),
    )

    companion object {
        fun initial(item: ServerMailItem): ServerMailboxItemState = ServerMailboxItemState(
            item = item,
            serverAcceptedAt = null,
            serverAcceptanceFactIds = emptySet(),
            courierCopies = emptyMap(),
            destinationStoredAt = null,
            destinationFactIds = emptySet(),
            readAt = null,
            readFactIds = emptySet(),
            acceptedFactsById = emptyMap(),
        )
    }
}
