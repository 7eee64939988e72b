/*
 * Computes mission activation state transitions from revision numbers. activate turns a pending
 * mission active only when it is the highest accepted revision and the user has confirmed. It
 * throws IllegalArgumentException otherwise. afterHigherRevision marks any state superseded once a
 * newer revision has been accepted.
 */
package com.alvora.c2r.core.mesh

object MissionActivationPolicy {
    fun activate(
        current: MissionActivationState,
        currentRevision: Int,
        highestAcceptedRevision: Int,
        explicitUserConfirmation: Boolean,
    ): MissionActivationState {
        // For example, current 2 with highest 3 fails here even when the user has confirmed.
        require(currentRevision > 0 && currentRevision == highestAcceptedRevision) {
            "only the highest accepted mission revision can be activated"
        }
        require(current == MissionActivationState.PENDING_UNVERIFIED) {
            "only a pending unverified mission can be activated"
        }
        require(explicitUserConfirmation) {
            "mission guidance requires explicit local confirmation"
        }
        return MissionActivationState.ACTIVE_UNVERIFIED
    }

    fun afterHigherRevision(
        current: MissionActivationState,
        currentRevision: Int,
        highestAcceptedRevision: Int,
    ): MissionActivationState {
        require(
            currentRevision > 0 &&
                highestAcceptedRevision > 0 &&
                currentRevision <= highestAcceptedRevision,
        ) { "invalid mission revision order" }
        // For example, 2 against 3 gives SUPERSEDED_UNVERIFIED, while equal revisions keep the
        // current state unchanged.
        return if (currentRevision < highestAcceptedRevision) {
            MissionActivationState.SUPERSEDED_UNVERIFIED
        } else {
            current
        }
    }
}
