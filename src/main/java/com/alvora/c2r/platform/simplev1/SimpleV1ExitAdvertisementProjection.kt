/*
 * Pairs an advertised gradient with optional exit-route details; every field besides the gradient
 * may be null.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.platform.SimpleV1AdvertisedGradient

data class SimpleV1ExitAdvertisementProjection(
    val gradient: SimpleV1AdvertisedGradient,
    val exitNodeId: String?,
    val exitEpoch: Long?,
    val parentNodeId: String?,
    val worstLinkClass: Int?,
    val routeSequence: Long?,
    val routeExpiresAtEpochMs: Long?,
)
