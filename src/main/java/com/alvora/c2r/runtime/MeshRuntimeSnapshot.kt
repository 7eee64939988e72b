/*
 * Immutable view of the runtime at one generation: phase, active adapter ids, and the latest event
 * and failure.
 */
package com.alvora.c2r.runtime

data class MeshRuntimeSnapshot(
    val generation: Long,
    val phase: MeshRuntimePhase,
    val activeAdapters: Set<String> = emptySet(),
    val lastEvent: MeshRuntimeEvent? = null,
    val lastFailure: MeshRuntimeFailure? = null
) {
    companion object {
        /**
         * Builds a STOPPED snapshot with no active adapters or last event; for example, stopped(3,
         * f) gives phase STOPPED at generation 3 with lastFailure f.
         */
        fun stopped(
            generation: Long = 0L,
            lastFailure: MeshRuntimeFailure? = null
        ): MeshRuntimeSnapshot = MeshRuntimeSnapshot(
            generation = generation,
            phase = MeshRuntimePhase.STOPPED,
            lastFailure = lastFailure
        )
    }
}
