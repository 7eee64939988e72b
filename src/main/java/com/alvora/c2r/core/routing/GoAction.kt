/*
 * Five actions, KEEP through ABORT; no behaviour is attached here.
 */
package com.alvora.c2r.core.routing

enum class GoAction {
    KEEP,
    FLUSH,
    DRAIN,
    CLOSE,
    ABORT,
}
