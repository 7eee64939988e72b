/*
 * Lists the statuses a mission can report, each with the string stored for it, the receipt type
 * sent for it, and whether it ends the mission.
 */
package com.alvora.c2r.platform

enum class PrototypeMissionLifecycleStatus(
    val persistedCode: String,
    val receiptType: String,
    val isTerminal: Boolean
) {
    ACCEPTED("accepted", "MISSION_ASSIGNMENT_ACCEPTED", false),
    DECLINED("declined", "MISSION_ASSIGNMENT_DECLINED", true),
    EN_ROUTE("en_route", "MISSION_ASSIGNMENT_EN_ROUTE", false),
    ARRIVED_AREA("arrived_area", "MISSION_ASSIGNMENT_ARRIVED_AREA", false),
    CONTACT_CONFIRMED("contact_confirmed", "MISSION_ASSIGNMENT_CONTACT_CONFIRMED", false),
    COMPLETED("completed", "MISSION_ASSIGNMENT_COMPLETED", true),
    CANCELLED("cancelled", "MISSION_ASSIGNMENT_CANCELLED", true)
}
