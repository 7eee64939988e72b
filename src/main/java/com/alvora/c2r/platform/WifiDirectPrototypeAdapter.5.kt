package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WifiDirectPrototypeAdapter(
    private val context: Context,
    private val diagnostics: DiagnosticsBus,
    private val crypto: AndroidP2pCryptoSession,
    private val engine: DeterministicRouteEngine,
    private val postOffice: PostOfficeStore,
    private val ratings: MedicalMatchPaVariableStore,
    private val privateChannels: MedicalPrivateChannelStore,
    private val cellRedundancy: CellToInternetRedundancyQueue,
    private val mediaSessions: MediaSessionStore,
    private val keyTransitions: KeyTransitionStore,
    private val opsRepository: PrototypeOpsRepository,
    private val readinessStore: DemoReadinessStore,
    private val storageDirectory: File,
    private val brokerConfig: DemoBrokerConfig,
) : MeshRuntimeAdapter {
    private lateinit var node: RouteMeshNode
    private lateinit var identity: AndroidNodeIdentity
    private lateinit var client: P2pPairingClient
    private lateinit var simpleV1Transport: WifiDirectSimpleV1Transport
    private lateinit var simpleV1FieldTests: SimpleV1FieldTestQueue
    private var scope: CoroutineScope? = null
    private var fieldTestJob: Job? = null
    @Volatile private var fieldTestReceiverEnabled = false

    companion object

    fun startFieldTest(
        path: String,
        targetPeerNodeId: String,
    ) {
        // Scope is read once so that the checks and the launch below use the same instance even if
        // the field changes meanwhile.
        val runScope = scope
        if (runScope == null) {
            serviceScopeRejectFieldTest(path, targetPeerNodeId, "Mesh is not running")
            return
        }
        // Only one run at a time; a finished or cancelled job no longer blocks a new start.
        if (fieldTestJob?.isActive == true) {
            serviceScopeRejectFieldTest(
                path,
                targetPeerNodeId,
                "A Field Test run is already active",
            )
            return
        }
        val fieldPath =
            SimpleV1FieldTestPath.fromUserPath(path) ?: run {
                serviceScopeRejectFieldTest(
                    path,
                    targetPeerNodeId,
                    "Passive Field Test requires a verified fixed multi-hop route",
                )
                return
            }
        // A run must target some other node, so a blank id or this node's own id is refused.
        if (targetPeerNodeId.isBlank() || targetPeerNodeId == identity.nodeId.value) {
            serviceScopeRejectFieldTest(path, targetPeerNodeId, "Select a valid target node")
            return
        }
        // start can throw, for example when its queue already holds a run; the failure's message
        // becomes the rejection reason, with a fallback when it has none.
        runCatching {
            simpleV1FieldTests.start(
                runId = UUID.randomUUID().toString(),
                path = fieldPath,
                targetNodeId = targetPeerNodeId,
            )
        }.onSuccess { run ->
            fieldTestReceiverEnabled = true
            fieldTestJob =
                runScope.launch {
                    runFieldTest(run)
                }
        }.onFailure { failure ->
            serviceScopeRejectFieldTest(
                path,
                targetPeerNodeId,
                failure.message ?: "A Field Test run is already active",
            )
        }
    }

    fun stopFieldTest() {
        // The queue is stopped before the job is cancelled, and cancelling a null or finished job
        // does nothing.
        simpleV1FieldTests.stop()
        fieldTestJob?.cancel()
    }

    private fun serviceScopeRejectFieldTest(
        path: String,
        targetPeerNodeId: String,
        reason: String,
    ) {
        val runScope = scope
        if (runScope == null) {
            // Without a running scope the rejection goes straight to the shared mesh state.
            PrototypeMeshState.updateFieldTestProgress(
                PrototypeFieldTestProgressSnapshot(
                    userPath = path,
                    targetPeerNodeId = targetPeerNodeId,
                    outcome = reason,
                    updatedAtMs = System.currentTimeMillis(),
                ),
            )
            return
        }
        // The rejection is recorded on a coroutine, so this returns before the repository sees it.
        runScope.launch {
            opsRepository.rejectFieldTestStart(path, targetPeerNodeId, reason)
        }
    }
}
