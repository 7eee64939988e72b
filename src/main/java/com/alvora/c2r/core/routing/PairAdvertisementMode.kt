/*
 * The four pairing states a node can advertise. Init requires PROPOSAL and GRANT to carry a
 * proposal and forbids one for IDLE and BUSY.
 */
package com.alvora.c2r.core.routing

enum class PairAdvertisementMode {
    IDLE,
    PROPOSAL,
    GRANT,
    BUSY,
}
