package com.alvora.c2r.core.mesh

/** Observed result of one mission transport attempt. */
enum class MissionTransportOutcome {
    /**
     * Declaration order fixes each ordinal; reordering changes ordinal-based comparisons.
     */
    ATTEMPTED,
    FAILED,
    ACKNOWLEDGED,
}
