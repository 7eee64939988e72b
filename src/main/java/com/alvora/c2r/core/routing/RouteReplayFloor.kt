package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.OriginSequence

/**
 * Monotonicity floor retained after an inactive stream's signed head is
 * compacted. A stale older envelope must not recreate route state.
 */
data class RouteReplayFloor(
    val sequence: OriginSequence,
    val signedContentHash: ContentHash,
    val equivocated: Boolean,
) {
    init {
        // Zero or negative sequences throw, so every stored floor has sequence at least 1.
        require(sequence.value > 0L) { "route replay floor sequence must be greater than zero" }
    }
}
