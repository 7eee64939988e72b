/*
 * Holds an immutable snapshot of one mission's revision projections and transport observations.
 * Each entry is keyed by its own revision number or observation id.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.MissionId

data class MissionRevisionState(
    val missionId: MissionId,
    val revisions: Map<Int, MissionRevisionProjection> = emptyMap(),
    val transportObservations: Map<MissionTransportObservationId, MissionTransportObservation> = emptyMap(),
) {
    /**
     * Construction fails unless every key equals the value's own revision or id and every entry
     * names this mission id. A key lookup therefore returns the entry it names.
     */
    init {
        require(
            revisions.all { (revision, projection) ->
                revision == projection.mission.revision &&
                    projection.mission.missionId == missionId
            },
        ) { "mission revision state must contain only matching keyed revisions" }
        require(
            transportObservations.all { (id, observation) ->
                id == observation.observationId && observation.missionId == missionId
            },
        ) { "mission transport state must contain only matching keyed observations" }
    }

    val currentRevision: Int?
        get() = revisions.keys.maxOrNull()

    val current: MissionRevisionProjection?
        get() = currentRevision?.let(revisions::get)
}
