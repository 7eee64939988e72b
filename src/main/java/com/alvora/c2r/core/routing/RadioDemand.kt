/*
 * Queued radio work for one peer, layer and direction, with checked timing and a work revision
 * that is never negative.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class RadioDemand(
    val demandId: ArbiterDemandId,
    val peerNodeId: NodeId,
    val layer: MessageLayer,
    val direction: RadioDemandDirection,
    val firstQueuedAt: EpochMillis,
    val overdueSince: EpochMillis? = null,
    val workRevision: Long = 0L,
) {
    init {
        require(workRevision >= 0L) { "radio demand work revision must not be negative" }
        // The overdue time may equal firstQueuedAt but must not fall before it.
        require(overdueSince == null || overdueSince >= firstQueuedAt) {
            "overdue time must not precede first queued time"
        }
    }

    /**
     * Gives false when overdueSince is null, and true once now reaches it: overdueSince 500, now
     * 500 gives true.
     */
    fun isOverdue(now: EpochMillis): Boolean =
        overdueSince?.let { it <= now } == true
}
