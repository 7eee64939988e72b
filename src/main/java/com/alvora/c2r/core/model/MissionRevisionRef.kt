/*
 * Identifies one mission revision, and a revision of zero throws.
 */
package com.alvora.c2r.core.model

data class MissionRevisionRef(val missionId: MissionId, val revision: Int) {
    init {
        require(revision > 0) { "mission revision must be greater than zero" }
    }
}
