/*
 * Both outcomes carry a state, so callers can read it without branching. On a rejection, the
 * reducer passes back the unchanged input state.
 */
package com.alvora.c2r.core.mesh

/** Result of reducing one mailbox event. */
sealed interface ServerMailboxReduction {
    val state: ServerMailboxItemState

    data class Accepted(
        override val state: ServerMailboxItemState,
        val disposition: ServerMailboxDisposition,
    ) : ServerMailboxReduction

    data class Rejected(
        override val state: ServerMailboxItemState,
        val reason: ServerMailboxRejection,
    ) : ServerMailboxReduction
}
