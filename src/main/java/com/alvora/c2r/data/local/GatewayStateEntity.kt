/*
 * Room table row for one gateway, keyed by its node id, holding capability and activity flags,
 * optional observation timestamps and lease details, and an update time.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gateway_state")
data class GatewayStateEntity(
    @PrimaryKey val gatewayNodeId: String,
    val capable: Boolean,
    val active: Boolean,
    val validatedNetworkObservedAtEpochMillis: Long?,
    val authenticatedSessionObservedAtEpochMillis: Long?,
    val leaseEvidenceHash: String?,
    val leaseExpiresAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long,
)
