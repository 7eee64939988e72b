/*
 * Pairs a route identity with the time it was first observed.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis

data class PendingLowerWParent internal constructor(
    internal val routeIdentity: ExitParentIdentity,
    val firstObservedAt: EpochMillis,
)
