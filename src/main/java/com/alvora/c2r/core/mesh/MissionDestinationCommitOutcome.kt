/*
 * Result of committing a mission destination. Both cases carry the resulting revision state.
 * Acceptance adds whether it was new or a replay, plus return obligations. Rejection adds a
 * reason.
 */
package com.alvora.c2r.core.mesh

sealed interface MissionDestinationCommitOutcome {
    val state: MissionRevisionState

    data class Accepted(
        override val state: MissionRevisionState,
        val disposition: MissionDestinationCommitDisposition,
        val returnObligations: List<MissionReturnObligation>,
    ) : MissionDestinationCommitOutcome

    data class Rejected(
        override val state: MissionRevisionState,
        val reason: MissionRevisionRejection,
    ) : MissionDestinationCommitOutcome
}
