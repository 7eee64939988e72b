/*
 * Lists the delivery fact kinds; each wireValue is the text hashed into receipt ids.
 */
package com.alvora.c2r.core.model

enum class DeliveryFactType(val wireValue: String) {
    RELAY_STORED("relay_stored"),
    DESTINATION_STORED("destination_stored"),
    READ("read"),
    SERVER_ACCEPTED("server_accepted"),
    MISSION_EVENT("mission_event"),
}
