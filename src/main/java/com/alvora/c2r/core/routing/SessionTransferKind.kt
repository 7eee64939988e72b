/*
 * Tells two kinds of session transfer apart: over the selected layer, or piggybacked on the same
 * peer.
 */
package com.alvora.c2r.core.routing

enum class SessionTransferKind {
    SELECTED_LAYER,
    SAME_PEER_PIGGYBACK,
}
