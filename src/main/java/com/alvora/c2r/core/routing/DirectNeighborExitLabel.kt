package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis

/**
 * An exit label paired with the class of the local edge to a direct neighbour and the expiry of that
 * direct link.
 */
data class DirectNeighborExitLabel
internal constructor(
    val label: ExitLabel,
    val localEdgeClass: WorstLinkClass,
    val directExpiresAt: EpochMillis,
) {
    init {
        require(directExpiresAt.value > 0L) { "direct-neighbor expiry must be positive" }
    }

    // Fresh only while both the label and the direct link are unexpired; each expiry instant
    // already counts as stale.
    fun isFresh(now: EpochMillis): Boolean = label.isFresh(now) && now < directExpiresAt
}
