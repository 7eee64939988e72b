/*
 * Holds one server mail item: the record it carries, where it came from, where it goes, when it
 * expires, its body size and an optional mission. The constructor checks timing, size and mission
 * fields together and throws IllegalArgumentException on any mismatch.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType

data class ServerMailItem(
    val itemId: MailItemId,
    val recordId: RecordId,
    val recordHash: ContentHash,
    val recordType: RecordType,
    val originNodeId: NodeId,
    val finalDestination: MailboxFinalDestination,
    val createdAt: EpochMillis,
    val expiresAt: EpochMillis,
    val canonicalBodyBytes: Int,
    val missionId: MissionId? = null,
    val missionRevision: Int? = null,
) {
    init {
        require(createdAt.value > 0L) { "mail item creation time must be positive" }
        // Expiry must be strictly later than creation, so an item created and expiring at the same
        // millisecond, for example both 1000, is rejected.
        require(expiresAt > createdAt) { "mail item expiry must follow creation" }
        require(canonicalBodyBytes >= 0) { "canonical body byte count must not be negative" }
        // A mission id and revision must be both null or both set, so a mission id with no
        // revision fails here before the positive revision check.
        require((missionId == null) == (missionRevision == null)) {
            "mission id and revision must either both be present or both be absent"
        }
        require(missionRevision == null || missionRevision > 0) {
            "mail item mission revision must be positive"
        }
    }
}
