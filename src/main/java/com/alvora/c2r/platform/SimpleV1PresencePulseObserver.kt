/*
 * Receives a presence pulse with its previous hop, the child's distance to destination and the
 * current time.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.PresencePulse

interface SimpleV1PresencePulseObserver {
    fun observe(
        pulse: PresencePulse,
        previousHopNodeId: NodeId,
        childDistanceToDestination: Int,
        now: Long,
    )
}
