/*
 * Pairs a direct-neighbor exit label with the local edge class and a direct expiry. Freshness
 * checks go to a core DirectNeighborExitLabel built on each call.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.routing.DirectNeighborExitLabel
import com.alvora.c2r.core.routing.ExitLabel
import com.alvora.c2r.core.routing.WorstLinkClass

data class SimpleV1DirectNeighborObservation(
    val label: ExitLabel,
    val localEdgeClass: WorstLinkClass,
    val directExpiresAt: EpochMillis,
) {
    /**
     * Zero or negative expiry fails construction, including through copy.
     */
    init { require(directExpiresAt.value > 0L) { "direct-neighbor expiry must be positive" } }

    internal fun toCore(): DirectNeighborExitLabel =
        DirectNeighborExitLabel(label, localEdgeClass, directExpiresAt)

    internal fun isFresh(now: EpochMillis): Boolean = toCore().isFresh(now)
}
