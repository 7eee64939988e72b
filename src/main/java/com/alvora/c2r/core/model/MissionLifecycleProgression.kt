/*
 * Decides, without keeping state, whether a mission may move from one lifecycle status to another.
 * Open statuses advance one stage at a time along ASSIGNED, ACCEPTED, EN_ROUTE, ARRIVED_AREA,
 * CONTACT_CONFIRMED, and each of them may also jump to COMPLETED, CANCELLED or EXPIRED.
 */
package com.alvora.c2r.core.model

object MissionLifecycleProgression {
    fun canAdvance(
        current: MissionLifecycleStatus,
        candidate: MissionLifecycleStatus,
    ): Boolean {
        // Repeating the current status passes, even for a terminal one such as COMPLETED.
        if (current == candidate) return true
        // Terminal statuses accept no other move.
        if (current.isTerminal) return false

        return when (current) {
            // Only ASSIGNED may become DECLINED, and skipping a stage fails: ASSIGNED to EN_ROUTE
            // returns false.
            MissionLifecycleStatus.ASSIGNED -> candidate == MissionLifecycleStatus.ACCEPTED ||
                candidate == MissionLifecycleStatus.DECLINED ||
                candidate == MissionLifecycleStatus.CANCELLED ||
                candidate == MissionLifecycleStatus.COMPLETED ||
                candidate == MissionLifecycleStatus.EXPIRED
            MissionLifecycleStatus.ACCEPTED -> candidate == MissionLifecycleStatus.EN_ROUTE ||
                candidate == MissionLifecycleStatus.CANCELLED ||
                candidate == MissionLifecycleStatus.COMPLETED ||
                candidate == MissionLifecycleStatus.EXPIRED
            MissionLifecycleStatus.EN_ROUTE -> candidate == MissionLifecycleStatus.ARRIVED_AREA ||
                candidate == MissionLifecycleStatus.CANCELLED ||
                candidate == MissionLifecycleStatus.COMPLETED ||
                candidate == MissionLifecycleStatus.EXPIRED
            MissionLifecycleStatus.ARRIVED_AREA ->
                candidate == MissionLifecycleStatus.CONTACT_CONFIRMED ||
                    candidate == MissionLifecycleStatus.CANCELLED ||
                    candidate == MissionLifecycleStatus.COMPLETED ||
                    candidate == MissionLifecycleStatus.EXPIRED
            MissionLifecycleStatus.CONTACT_CONFIRMED ->
                candidate == MissionLifecycleStatus.COMPLETED ||
                    candidate == MissionLifecycleStatus.CANCELLED ||
                    candidate == MissionLifecycleStatus.EXPIRED
            // These are listed so the when is exhaustive without an else branch; the terminal
            // check above has already returned false for them.
            MissionLifecycleStatus.DECLINED,
            MissionLifecycleStatus.COMPLETED,
            MissionLifecycleStatus.CANCELLED,
            MissionLifecycleStatus.EXPIRED,
            -> false
        }
    }
}
