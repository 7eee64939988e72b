/*
 * Pairs the radio demand that was chosen with the reason it was selected.
 */
package com.alvora.c2r.core.routing

data class OperationalSessionSelection(
    val demand: RadioDemand,
    val reason: OperationalSelectionReason,
)
