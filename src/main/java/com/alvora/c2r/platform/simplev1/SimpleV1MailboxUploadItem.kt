/*
 * Validates an upload item during construction: its ID, the record's canonical form, the payload
 * size and the mission pairing.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1

data class SimpleV1MailboxUploadItem(
    val itemId: String,
    val record: SimpleV1Record,
    val mission: SimpleV1MailboxMissionPayload? = null,
) {
    init {
        requireIdentifier("mail item ID", itemId)
        SimpleV1RecordCanonicalV1.requireValid(record)
        // The limit applies to canonical payload bytes: 49,152 passes, 49,153 fails.
        require(record.canonicalPayload.size <= 49_152) {
            "canonical record payload exceeds 49152 bytes"
        }
        // MISSION and MISSION_EVENT records need mission set, and every other record type needs it
        // null.
        require((record.recordType == RecordType.MISSION || record.recordType == RecordType.MISSION_EVENT) == (mission != null)) {
            "mission records require mission fields and other records must omit them"
        }
    }
}
