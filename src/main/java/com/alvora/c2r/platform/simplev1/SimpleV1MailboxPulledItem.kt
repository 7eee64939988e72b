/*
 * Holds one item pulled from the mailbox: its record plus an optional server sequence, mission
 * revision and delivery projection.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.SimpleV1Record

data class SimpleV1MailboxPulledItem(
    val itemId: String,
    val serverSequence: Long?,
    val record: SimpleV1Record,
    val missionRevision: MissionRevisionRef?,
    val deliveryProjection: String?,
)
