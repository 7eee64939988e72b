package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.routing.ArbiterDemandId
import com.alvora.c2r.core.routing.LocalRadioArbiter
import com.alvora.c2r.core.routing.LocalRadioArbiterState
import com.alvora.c2r.core.routing.RadioArbiterDecision
import com.alvora.c2r.core.routing.RadioDemand
import com.alvora.c2r.core.routing.RadioDemandDirection
import com.alvora.c2r.core.SimpleV1OperationalAuthority
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val clock: Clock,
    private val arbiter: LocalRadioArbiter,
) {
    /**
     * arbiterState is only read and replaced while holding this lock.
     */
    private val arbiterMutex = Mutex()
    private var arbiterState = LocalRadioArbiterState()

    // Reads ready outbound work under the arbiter lock and asks the local radio
    // arbiter which demand to serve next.
    suspend fun selectRadioDemand(fieldTestWaiting: Boolean): SimpleV1RadioDemandSelection? =
        arbiterMutex.withLock {
            // One timestamp serves the read, the 90 s cutoff, overdue and age, so they agree.
            val now = clock.now()
            val outbound = authority.readyOutboundWork(now, limit = 1_000)
            val demands = outbound.mapNotNull { work ->
                val peer = (work.nextHop as? OperationalEndpoint.Node)?.nodeId ?: return@mapNotNull null
                // workRevision is computed from every ready item bound for the same peer, so all
                // demands for one peer carry the same revision.
                RadioDemand(
                    workId = ArbiterDemandId("w-${work.workId}"),
                    peerNodeId = peer,
                    layer = work.messageLayer.toRoutingLayer(),
                    direction = RadioDemandDirection.OUTBOUND,
                    firstQueuedAtEpochMillis = work.firstQueuedAt,
                    // Only set once the work has been queued for 90 s or longer.
                    addressedUntilEpochMillis = work.firstQueuedAt.takeIf { now - it >= 90_000L },
                    workRevision = outbound
                        .filter { (it.nextHop as? OperationalEndpoint.Node)?.nodeId == peer }
                        .workRevision(),
                )
            }
            // The state is stored in every branch, so the arbiter advances even when nothing
            // operational is served.
            when (val decision = arbiter.next(arbiterState, demands, fieldTestWaiting, now)) {
                is RadioArbiterDecision.FieldTest, is RadioArbiterDecision.Idle -> {
                    arbiterState = decision.state
                    null
                }
                is RadioArbiterDecision.Operational -> {
                    arbiterState = decision.state
                    val selected = decision.selection.demand
                    // Example: queued 95 s ago gives 95000 / 30000 = 3; a first-queued time after
                    // now gives 0.
                    SimpleV1RadioDemandSelection(
                        peerNodeId = selected.peerNodeId,
                        layer = selected.layer,
                        workRevision = selected.workRevision,
                        overdue = selected.isOverdue(now),
                        // Age in 30 s steps, capped at 15.
                        ageBoost = ((now - selected.firstQueuedAtEpochMillis) / 30_000L).toInt().coerceIn(0, 15),
                    )
                }
            }
        }
}
