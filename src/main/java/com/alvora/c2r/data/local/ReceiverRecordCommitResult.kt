/*
 * A commit outcome is either Committed, with its acknowledgement and replay flags, or Quarantined,
 * with the accepted and observed content hashes and a reason code; because the interface is
 * sealed, exhaustive when expressions must handle both.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.RecordId

sealed interface ReceiverRecordCommitResult {
    data class Committed(
        val acknowledgement: DeliveryFact,
        val recordWasReplay: Boolean,
        val factWasReplay: Boolean,
        val outboundWorkWasReused: Boolean,
        val missionProjection: MissionRevision?,
    ) : ReceiverRecordCommitResult

    /**
     * acceptedHash may be null, while observedHash is always required.
     */
    data class Quarantined(
        val recordId: RecordId,
        val acceptedHash: ContentHash?,
        val observedHash: ContentHash,
        val reasonCode: String,
    ) : ReceiverRecordCommitResult
}
