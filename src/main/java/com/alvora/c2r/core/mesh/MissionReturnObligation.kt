/*
 * The two kinds of mission outcome that must be returned; every variant targets the server.
 */
package com.alvora.c2r.core.mesh

sealed interface MissionReturnObligation {
    /**
     * Has a default getter and no override in either variant, so every obligation reports SERVER.
     */
    val target: MissionReturnTarget get() = MissionReturnTarget.SERVER

    data class DestinationStored(
        val fact: MailboxDestinationStoredFact,
    ) : MissionReturnObligation

    data class LifecycleEvent(
        val fact: MissionLifecycleFact,
    ) : MissionReturnObligation
}
