/*
 * Optional times for custody, server acceptance and external acknowledgement of a gateway
 * delivery.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis

data class GatewayDeliveryBranch(
    val custodyAt: EpochMillis?,
    val serverAcceptedAt: EpochMillis?,
    val externalAcknowledgedAt: EpochMillis?,
)
