/*
 * Selects GoEpoch validation: THREE_NODE spans two edges, PAIRWISE spans one.
 */
package com.alvora.c2r.core.routing

enum class GoEpochMode {
    THREE_NODE,
    PAIRWISE,
}
