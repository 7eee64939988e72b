package com.alvora.c2r.core.mesh

import kotlin.comparisons.compareValuesBy

/** Best-first routing preference: confidence, fewer hops, newer observation, then stable node id. */
object RouteCandidateOrder : Comparator<RouteCandidate> {
    /**
     * Negation puts higher confidence and newer observations first; the next-hop id breaks any
     * remaining tie.
     */
    override fun compare(left: RouteCandidate, right: RouteCandidate): Int =
        compareValuesBy(
            left,
            right,
            { -it.confidencePartsPerMillion },
            RouteCandidate::hopCount,
            { -it.observedAt.value },
            { it.nextHopNodeId.value }
        )
}
