/*
 * Records that a destination node has stored a mail item's record, identified by its record id and
 * hash.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

data class MailboxDestinationStoredFact(
    val factId: MailboxFactId,
    val itemId: MailItemId,
    val recordId: RecordId,
    val recordHash: ContentHash,
    val destinationNodeId: NodeId,
    val observedAt: EpochMillis,
) {
    init {
        // A zero or negative time throws IllegalArgumentException during construction.
        require(observedAt.value > 0) {
            "destination-stored observation time must be positive"
        }
    }
}
