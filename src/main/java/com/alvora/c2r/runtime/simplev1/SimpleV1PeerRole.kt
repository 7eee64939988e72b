/*
 * The four roles that both OPEN frames must match for requester and target.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1PeerRole {
    NORMAL,
    RESCUE,
    GATEWAY,
    RESCUE_GATEWAY,
}
