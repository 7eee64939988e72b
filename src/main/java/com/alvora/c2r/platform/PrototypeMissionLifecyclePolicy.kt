/*
 * Decides which lifecycle status a mission may move to next, keyed on the persisted string code
 * rather than on an enum value. The path runs assigned, accepted, en route, arrived area, contact
 * confirmed, completed. Cancellation is allowed from each of these non-terminal steps, and
 * declining only from assigned.
 */
package com.alvora.c2r.platform

/**
 * State machine for the prototype mission lifecycle. `assigned` is the
 * received-but-not-answered state.
 */
object PrototypeMissionLifecyclePolicy {
    /**
     * This code has no enum entry, so it is only ever matched here as a raw string.
     */
    const val ASSIGNED = "assigned"

    fun canTransition(
        currentPersistedCode: String,
        candidate: PrototypeMissionLifecycleStatus,
        allowLegacyCompletionShortcut: Boolean = false
    ): Boolean {
        // With the shortcut, any active code may jump straight to COMPLETED; for example,
        // "accepted" to COMPLETED returns true here but false in the table below.
        if (allowLegacyCompletionShortcut &&
            candidate == PrototypeMissionLifecycleStatus.COMPLETED &&
            isActive(currentPersistedCode)
        ) return true
        // Terminal or unrecognised codes reach the else branch and permit no transition.
        return when (currentPersistedCode) {
            ASSIGNED -> candidate == PrototypeMissionLifecycleStatus.ACCEPTED ||
                candidate == PrototypeMissionLifecycleStatus.DECLINED ||
                candidate == PrototypeMissionLifecycleStatus.CANCELLED
            PrototypeMissionLifecycleStatus.ACCEPTED.persistedCode ->
                candidate == PrototypeMissionLifecycleStatus.EN_ROUTE ||
                    candidate == PrototypeMissionLifecycleStatus.CANCELLED
            PrototypeMissionLifecycleStatus.EN_ROUTE.persistedCode ->
                candidate == PrototypeMissionLifecycleStatus.ARRIVED_AREA ||
                    candidate == PrototypeMissionLifecycleStatus.CANCELLED
            PrototypeMissionLifecycleStatus.ARRIVED_AREA.persistedCode ->
                candidate == PrototypeMissionLifecycleStatus.CONTACT_CONFIRMED ||
                    candidate == PrototypeMissionLifecycleStatus.CANCELLED
            PrototypeMissionLifecycleStatus.CONTACT_CONFIRMED.persistedCode ->
                candidate == PrototypeMissionLifecycleStatus.COMPLETED ||
                    candidate == PrototypeMissionLifecycleStatus.CANCELLED
            else -> false
        }
    }

    /**
     * An unknown code matches no entry and is not "assigned", so it counts as inactive.
     */
    fun isActive(persistedCode: String): Boolean =
        persistedCode == ASSIGNED || PrototypeMissionLifecycleStatus.entries.any {
            it.persistedCode == persistedCode && !it.isTerminal
        }
}
