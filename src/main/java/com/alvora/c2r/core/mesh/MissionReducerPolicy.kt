/*
 * Holds the configured actor ids and clock-skew limit used for mission lifecycle validation.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ActorId
import com.alvora.c2r.core.model.DurationMillis

data class MissionReducerPolicy(
    val commandCenterActorId: ActorId,
    val systemActorId: ActorId,
    val maximumFutureSkew: DurationMillis,
)
