/*
 * Pairs the local role chosen by the election with a textual reason.
 */
package com.alvora.c2r.platform

data class WifiDirectGoElectionDecision(
    val localRole: WifiDirectNegotiatedRole,
    val reason: String
)
