/*
 * Lists the reasons an OPEN session can be refused, most in pairs that split a check into its
 * proposal/grant or requester/target side.
 */
package com.alvora.c2r.core.routing

/** Reasons an OPEN session is rejected. */
enum class OpenRejection {
    PROPOSAL_MODE_MISMATCH,
    GRANT_MODE_MISMATCH,
    PROPOSAL_EXPIRED,
    GRANT_EXPIRED,
    REQUESTER_BOOT_MISMATCH,
    TARGET_BOOT_MISMATCH,
    GRANT_PROPOSAL_MISMATCH,
    BINDING_MISMATCH,
    REQUESTER_CONNECTED_PEER_MISMATCH,
    TARGET_CONNECTED_PEER_MISMATCH,
    REQUESTER_ACCEPTED_UNOFFERED_WORK,
    TARGET_ACCEPTED_UNOFFERED_WORK,
}
