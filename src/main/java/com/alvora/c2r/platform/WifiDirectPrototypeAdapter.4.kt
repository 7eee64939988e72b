package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.runtime.LocalRecordCreateResult
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import com.alvora.c2r.runtime.MeshRuntimeEventKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(
    private val identity: AndroidNodeIdentity,
    private val opsRepository: PrototypeOpsRepository,
    private val simpleV1Coordinator: SimpleV1PlatformCoordinator,
) : MeshRuntimeAdapter {
    private var scope: CoroutineScope? = null
    private var fieldTestJob: Job? = null
    @Volatile private var gatewayLeaseEpoch: Long = 0L
    @Volatile private var fieldTestReceiverEnabled = false
    @Volatile private lateinit var localMetadata: PrototypeNodeMetadata
    @Volatile private lateinit var localLabel: String

    suspend fun sendRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: String?,
    ): PrototypeSendResult =
        runCatching {
            // Any exception here, including one from building the NodeId, becomes a Rejected
            // result instead of propagating.
            simpleV1Coordinator.enqueueLocalRecord(
                kind,
                body,
                targetPeerNodeId?.let(::NodeId),
            )
        }.fold(
            onSuccess = { result ->
                when (result) {
                    is LocalRecordCreateResult.Stored -> {
                        simpleV1Coordinator.publishUiProjection(sendRecordProjection())
                        refreshSimpleV1AdvertisementDecision()
                        publishEvent(
                            MeshRuntimeEventKind.MESSAGE_SENT,
                            "${kind.name.lowercase()} record ${result.record.recordId} queued",
                        )
                        PrototypeSendResult.Queued(pendingMessageCount = 1)
                    }
                    is LocalRecordCreateResult.Quarantined -> {
                        PrototypeSendResult.Rejected(message = result.reasonCode)
                    }
                }
            },
            onFailure = { error ->
                PrototypeSendResult.Rejected(
                    message = error.message ?: "${kind.name.lowercase()} record was rejected",
                )
            },
        )

    suspend fun updateRescueMissionLifecycle(
        status: PrototypeMissionLifecycleStatus,
    ): Boolean {
        // Any result other than Stored returns false and skips every projection, refresh and event
        // below.
        val transition =
            simpleV1Coordinator.advanceMissionLifecycle(status) as? LocalRecordCreateResult.Stored
                ?: return false
        simpleV1Coordinator.publishMissionProjection()
        simpleV1Coordinator.publishUiProjection(rescueMissionProjection())
        refreshSimpleV1AdvertisementDecision()
        publishEvent(
            MeshRuntimeEventKind.MESSAGE_SENT,
            "rescue mission ${status.persistedCode} queued as ${transition.record.recordId}",
        )
        return true
    }

    private suspend fun flushServerChatToServer(forceManual: Boolean = false): Int {
        return 0
    }

    fun updateNodeMetadata(metadata: PrototypeNodeMetadata) {
        val normalizedMetadata = metadata.normalized()
        // A blank display name falls back to "C2R-" plus the identity's short label.
        val nextLabel =
            normalizedMetadata.displayName.ifBlank {
                "C2R-${identity.shortLabel}"
            }
        // The advertisement only changes when a field it carries or the label differs.
        val metadataChanged =
            localMetadata.roleCode != normalizedMetadata.roleCode ||
                localMetadata.gradient != normalizedMetadata.gradient ||
                localMetadata.routeToGateway != normalizedMetadata.routeToGateway ||
                localMetadata.serverHelloOk != normalizedMetadata.serverHelloOk ||
                localLabel != nextLabel
        // This check reads the previous metadata, so it must run before localMetadata is
        // overwritten below. localMetadata must already be initialised, or this throws.
        if (normalizedMetadata.serverHelloOk && !localMetadata.serverHelloOk) {
            // The lease epoch moves only when serverHelloOk goes from false to true. The floor of
            // 1 keeps it distinct from the initial 0.
            gatewayLeaseEpoch = System.currentTimeMillis().coerceAtLeast(1L)
        }
        localMetadata = normalizedMetadata
        localLabel = nextLabel
        opsRepository.updateLocalLabel(nextLabel)
        PrototypeMeshState.updateNodeLabel(nextLabel)
        PrototypeMeshState.updateLocalRoute(normalizedMetadata.toRouteSnapshot())
        if (metadataChanged) {
            bumpTopologyRevision()
            // With no scope, the topology revision is still bumped but no advertisement refresh is
            // launched.
            scope?.launch { refreshSimpleV1AdvertisementDecision() }
        }
    }

    fun refreshOutboundDemand() {
        scope?.launch { refreshSimpleV1AdvertisementDecision() }
    }

    fun setFieldTestMode(enabled: Boolean) {
        fieldTestReceiverEnabled = enabled
        // Stopping is skipped when no field test job exists or it has already finished.
        if (!enabled && fieldTestJob?.isActive == true) {
            stopFieldTest()
        }
    }

    companion object
}
