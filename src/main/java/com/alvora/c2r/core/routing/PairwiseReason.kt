/*
 * Enumerates the reasons a pairwise decision can carry, NONE included.
 */
package com.alvora.c2r.core.routing

enum class PairwiseReason {
    NONE,
    ODD_ROUTE_TAIL,
    THREE_NODE_UNAVAILABLE,
}
