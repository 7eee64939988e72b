/*
 * Names the mission lifecycle states; each one carries a wire string, and here that string always
 * equals the constant's name.
 */
package com.alvora.c2r.platform.simplev1

enum class SimpleV1MissionLifecycle(
    val wireValue: String,
) {
    ASSIGNED("ASSIGNED"),
    ACCEPTED("ACCEPTED"),
    DECLINED("DECLINED"),
    EN_ROUTE("EN_ROUTE"),
    ARRIVED_AREA("ARRIVED_AREA"),
    CONTACT_CONFIRMED("CONTACT_CONFIRMED"),
    CANCELLED("CANCELLED"),
    COMPLETED("COMPLETED"),
    EXPIRED("EXPIRED"),
}
