/*
 * Describes one node competing in the election: role code, optional gradient and election key.
 */
package com.alvora.c2r.platform

data class WifiDirectElectionCandidate(
    val nodeId: String,
    val roleCode: String,
    val gradient: Int?,
    val electionKey: String
)
