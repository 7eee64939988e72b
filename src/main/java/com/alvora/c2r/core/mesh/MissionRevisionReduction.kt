/*
 * Result type of the reducer. Accepted carries the new state, a disposition and any return
 * obligations, while Rejected carries a reason alongside the unchanged state it was given.
 */
package com.alvora.c2r.core.mesh

/** Pure transition output for the immutable assignment reducer. */
public sealed interface MissionRevisionReduction {
    public val state: MissionRevisionState

    public data class Accepted(
        override val state: MissionRevisionState,
        val disposition: MissionRevisionDisposition,
        val returnObligations: List<MissionReturnObligation> = emptyList(),
    ) : MissionRevisionReduction

    public data class Rejected(
        override val state: MissionRevisionState,
        val reason: MissionRevisionRejection,
    ) : MissionRevisionReduction
}
