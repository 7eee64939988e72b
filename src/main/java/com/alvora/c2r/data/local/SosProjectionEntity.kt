/*
 * A flat projection of an SOS record in which the location scope and the expiry may be null.
 */
package com.alvora.c2r.data.local

data class SosProjectionEntity(
    val recordId: String,
    val originNodeId: String,
    val urgencyCode: String,
    val stateCode: String,
    val locationScopeToken: String?,
    val observedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long?,
)
