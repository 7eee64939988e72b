/*
 * Labels for why an operational session was picked to serve a demand.
 */
package com.alvora.c2r.core.routing

enum class OperationalSelectionReason {
    URGENT,
    BOUNDED_OVERDUE,
    ORDINARY_CYCLE,
}
