/*
 * Decides whether an incoming mission assignment should replace the current one.
 */
package com.alvora.c2r.platform

object PrototypeMissionRevisionPolicy {
    fun shouldAccept(
        current: PrototypeServerMissionAssignment,
        candidate: PrototypeServerMissionAssignment
    ): Boolean {
        // The same record with an identical envelope is a duplicate and is rejected.
        if (current.serverRecordId == candidate.serverRecordId && current.missionEnvelopeJson == candidate.missionEnvelopeJson) {
            return false
        }
        // For the same mission, revision 3 issued at 1000 replaces revision 2 issued at 1000, but
        // revision 3 issued at 900 does not.
        return if (current.missionId == candidate.missionId) {
            candidate.revision > current.revision &&
                candidate.issuedAtEpochMillis >= current.issuedAtEpochMillis
        } else {
            // A different mission wins on issue time alone, and ties are accepted.
            candidate.issuedAtEpochMillis >= current.issuedAtEpochMillis
        }
    }
}
