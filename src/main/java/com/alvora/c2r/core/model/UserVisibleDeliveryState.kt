/*
 * Lists the delivery states that can be shown to users.
 */
package com.alvora.c2r.core.model

enum class UserVisibleDeliveryState {
    SENDING,
    FAILED,
    SENT_TO_SERVER,
    DELIVERED,
    READ,
}
