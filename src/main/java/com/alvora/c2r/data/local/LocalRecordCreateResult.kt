/*
 * Models the two outcomes of creating a local record as a sealed interface, so callers can match
 * exhaustively: stored with its outbound work and mission projection, or quarantined with hashes
 * and a reason code.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.SimpleV1Record

sealed interface LocalRecordCreateResult {
    /**
     * Both outboundWork and missionProjection may be null, and the two flags report record replay
     * and work reuse separately.
     */
    data class Stored(
        val record: SimpleV1Record,
        val outboundWork: OutboundWork?,
        val recordWasReplay: Boolean,
        val outboundWorkWasReused: Boolean,
        val missionProjection: MissionRevision?,
    ) : LocalRecordCreateResult

    /**
     * Only acceptedHash is nullable; observedHash is always present.
     */
    data class Quarantined(
        val recordId: RecordId,
        val acceptedHash: ContentHash?,
        val observedHash: ContentHash,
        val reasonCode: String,
    ) : LocalRecordCreateResult
}
