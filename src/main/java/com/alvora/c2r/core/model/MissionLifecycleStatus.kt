/*
 * Mission lifecycle statuses, each with a lowercase wire string and a flag for whether it ends the
 * mission, which MissionLifecycleProgression uses to refuse further moves.
 */
package com.alvora.c2r.core.model

enum class MissionLifecycleStatus(val wireValue: String, val isTerminal: Boolean) {
    ASSIGNED("assigned", false),
    ACCEPTED("accepted", false),
    DECLINED("declined", true),
    EN_ROUTE("en_route", false),
    ARRIVED_AREA("arrived_area", false),
    CONTACT_CONFIRMED("contact_confirmed", false),
    COMPLETED("completed", true),
    CANCELLED("cancelled", true),
    EXPIRED("expired", true),
}
