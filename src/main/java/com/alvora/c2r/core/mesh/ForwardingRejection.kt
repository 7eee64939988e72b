/*
 * Reasons ForwardingPolicy refuses a hop, one for each of its checks.
 */
package com.alvora.c2r.core.mesh

enum class ForwardingRejection {
    EXPIRED,
    HOP_LIMIT_REACHED,
    LOOP_DETECTED,
}
