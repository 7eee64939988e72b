/*
 * Names four message layers; ORDINARY_CYCLE schedules only N, P and D.
 */
package com.alvora.c2r.core.routing

enum class MessageLayer {
    U,
    N,
    P,
    D,
}
