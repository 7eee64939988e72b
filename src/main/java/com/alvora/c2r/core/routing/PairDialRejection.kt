/*
 * Reasons a dial is refused, one for each failing check in PairDialPolicy.evaluate.
 */
package com.alvora.c2r.core.routing

enum class PairDialRejection {
    NOT_REQUESTER,
    PROPOSAL_NOT_CURRENT,
    GRANT_NOT_CURRENT,
    BOOT_MISMATCH,
    EXPIRED,
    GRANT_MISMATCH,
    NOT_MUTUALLY_SELECTED,
}
