package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.core.routing.LocalRadioArbiter
import com.alvora.c2r.core.routing.LocalRadioArbiterState
import com.alvora.c2r.core.routing.PresencePulse
import com.alvora.c2r.core.authority.LocalRecordCreateRequest
import com.alvora.c2r.core.authority.LocalRecordCreateResult
import com.alvora.c2r.core.authority.SimpleV1OperationalAuthority
import com.alvora.c2r.platform.simplev1.SimpleV1PresencePulseCodec
import kotlinx.coroutines.sync.Mutex
import java.util.UUID

/**
 * Builds canonical records with their initial routing work for locally created messages and
 * presence pulses, then hands both to the authority.
 */
class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
    private val presencePulseObserver: SimpleV1PresencePulseObserver? = null,
) {
    private val arbiter = LocalRadioArbiter()
    private val arbiterMutex = Mutex()
    private var arbiterState = LocalRadioArbiterState()

    suspend fun enqueueLocalRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: NodeId? = null,
        missionProjection: MissionRevision? = null,
    ): LocalRecordCreateResult {
        // Server receipts are never created from local input here; this path throws for them.
        require(kind != PrototypeRecordKind.SERVER_RECEIPT) {
            "server receipts must be created from exact server acceptance"
        }
        // Trimming happens before the checks, so a whitespace-only body is rejected and the 49152
        // limit counts encoded UTF-8 bytes, not characters.
        val payload = body.trim().toByteArray()
        require(payload.isNotEmpty()) { "message payload must not be empty" }
        require(payload.size <= 49152) { "message payload exceeds 49152 bytes" }
        val destination = finalDestination(kind, targetPeerNodeId)
        val layer = preferredLayer(kind, destination)
        // An unresolved route does not drop the record: it is still queued toward its destination
        // with a placeholder decision dated 0.
        val initialRoute = routeResolver.resolve(destination, null, layer)
            ?: SimpleV1RouteDecision(destination, layer, decidedAt = 0L)
        val now = clock.now()
        val record = SimpleV1RecordCanonicalV1.create(
            RecordId("${kind.name.lowercase()}-${UUID.randomUUID()}"),
            localNodeId,
            destination,
            kind.toDomainRecordType(),
            payload,
            now,
            // Local records expire after 30 days.
            plusBounded(now, 2_592_000_000L),
            64,
            null,
        )
        val missionRef = missionProjection?.let {
            MissionRevisionRef(it.missionId, it.revision)
        }
        // URGENT_CONTROL work gets 1 here and every other layer gets 0.
        val work = record.newRecordWork(
            localNodeId,
            initialRoute,
            missionRef,
            now,
            if (layer == MessageLayer.URGENT_CONTROL) 1 else 0,
        )
        return authority.createLocalRecord(
            LocalRecordCreateRequest(
                record = record,
                ingressSource = localNodeId,
                work = work,
                missionProjection = missionProjection,
            ),
        )
    }

    /**
     * Returns null without creating anything when the pulse is no longer fresh or no route to the
     * server resolves.
     */
    suspend fun enqueuePresencePulse(pulse: PresencePulse): LocalRecordCreateResult? {
        // A pulse is only enqueued by the node named as its destination.
        require(pulse.destinationNodeId == localNodeId) { "presence pulse destination must be the publishing node" }
        val now = clock.now()
        if (!pulse.isFresh(now)) return null
        val route = routeResolver.resolve(
            finalDestination = OperationalEndpoint.Server,
            revisionNotice = null,
            layer = MessageLayer.NODE_SERVER,
        ) ?: return null
        val payload = SimpleV1PresencePulseCodec.encode(pulse)
        // Expiry and origin sequence come from the pulse itself, not from the clock.
        val record = SimpleV1RecordCanonicalV1.create(
            SimpleV1PresencePulseCodec.recordId(pulse),
            localNodeId,
            OperationalEndpoint.Server,
            RecordType.PROFILE,
            payload,
            now,
            pulse.expiresAt,
            63,
            OriginSequence(pulse.pulseSequence),
        )
        val work = record.newRecordWork(
            localNodeId,
            route,
            null,
            now,
            0,
        )
        return authority.createLocalRecord(
            LocalRecordCreateRequest(
                record = record,
                ingressSource = localNodeId,
                work = work,
            ),
        )
    }

}
