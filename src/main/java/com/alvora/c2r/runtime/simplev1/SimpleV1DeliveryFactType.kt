/*
 * Lists the kinds of delivery fact that the SimpleV1 wire form can carry.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1DeliveryFactType {
    RELAY_STORED,
    DESTINATION_STORED,
    READ,
    SERVER_ACCEPTED,
    MISSION_EVENT,
}
