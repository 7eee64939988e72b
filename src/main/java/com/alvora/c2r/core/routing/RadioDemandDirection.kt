/*
 * Direction of a radio demand: OUTBOUND or INCOMING_Q.
 */
package com.alvora.c2r.core.routing

enum class RadioDemandDirection {
    OUTBOUND,
    INCOMING_Q,
}
