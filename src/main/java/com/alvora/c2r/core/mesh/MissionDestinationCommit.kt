/*
 * Bundles a server mail item, a mission envelope and a stored mailbox destination fact with a
 * commit time that init requires to be positive.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionEnvelope

data class MissionDestinationCommit internal constructor(
    val mailItem: ServerMailItem,
    val mission: MissionEnvelope,
    val destinationFact: MailboxDestinationStoredFact,
    val committedAt: EpochMillis,
) {
    init {
        require(committedAt.value > 0) { "mission destination commit time must be positive" }
    }
}
