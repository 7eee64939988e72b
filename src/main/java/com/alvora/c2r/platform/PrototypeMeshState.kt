/*
 * Holds one shared, observable snapshot of the local mesh node, and other code replaces parts of
 * it. Writers call the internal functions, each of which copies the current snapshot with a few
 * fields changed. Most of these functions go through MutableStateFlow.update, which retries when
 * another writer races. Readers collect the read-only snapshot flow. Message lists are capped to
 * the newest thirty, peers are deduplicated by node id, and a reset keeps the active rescue
 * mission.
 */
package com.alvora.c2r.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PrototypeMeshState {
    private const val MAX_VISIBLE_MESSAGES = 30

    private val mutableSnapshot = MutableStateFlow(PrototypeMeshSnapshot())

    val snapshot: StateFlow<PrototypeMeshSnapshot> = mutableSnapshot.asStateFlow()

    internal fun resetForNode(
        nodeId: String,
        nodeLabel: String,
        port: Int,
        status: String,
    ) {
        // The mission is read before the reset and carried over, while every other field returns
        // to its default.
        val activeMission = mutableSnapshot.value.activeRescueMission
        mutableSnapshot.value = PrototypeMeshSnapshot(
            nodeId = nodeId,
            nodeLabel = nodeLabel,
            status = status,
            localPort = port,
            activeRescueMission = activeMission,
        )
    }

    internal fun updateStatus(
        status: String,
        lastError: String? = null,
    ) {
        mutableSnapshot.update {
            it.copy(
                status = status,
                lastError = lastError,
            )
        }
    }

    internal fun updateNodeLabel(nodeLabel: String) {
        mutableSnapshot.update { it.copy(nodeLabel = nodeLabel) }
    }

    internal fun updateWifiDirectAvailability(available: Boolean) {
        mutableSnapshot.update { it.copy(wifiDirectAvailable = available) }
    }

    internal fun updateGroup(
        groupFormed: Boolean,
        isGroupOwner: Boolean?,
    ) {
        mutableSnapshot.update {
            it.copy(
                groupFormed = groupFormed,
                isGroupOwner = isGroupOwner,
            )
        }
    }

    internal fun updateConnectedSocketCount(count: Int) {
        mutableSnapshot.update { it.copy(connectedSocketCount = count) }
    }

    internal fun updateLocalRoute(route: PrototypeNodeRouteSnapshot) {
        mutableSnapshot.update { it.copy(localRoute = route) }
    }

    internal fun updateActiveRescueMission(mission: PrototypeRescueMissionSnapshot?) {
        mutableSnapshot.update { it.copy(activeRescueMission = mission) }
    }

    internal fun publishPeers(peers: List<PrototypePeerSnapshot>) {
        // Keeps one entry per node id, preferring a directly reachable one, then a connected one,
        // then one from prototype_socket (false sorts first), then the lowest label. For example,
        // of two reachable, connected entries for one node, the prototype_socket one is kept.
        val dedupedPeers = peers
            .groupBy { it.nodeId }
            .values
            .map { candidates ->
                candidates.sortedWith(
                    compareByDescending<PrototypePeerSnapshot> { it.directReachable }
                        .thenByDescending { it.connected }
                        .thenBy { it.source != "prototype_socket" }
                        .thenBy { it.label },
                ).first()
            }
        // Negating the flags puts true first, so reachable peers come before connected ones, and
        // label breaks ties.
        mutableSnapshot.update {
            it.copy(
                peers = dedupedPeers.sortedWith(
                    compareBy<PrototypePeerSnapshot> { peer -> !peer.directReachable }
                        .thenBy { peer -> !peer.connected }
                        .thenBy { peer -> peer.label },
                ),
            )
        }
    }

    internal fun replaceMessages(messages: List<PrototypeMessageSnapshot>) {
        mutableSnapshot.update {
            // Keeps only the last thirty, so 45 messages yield entries 16 to 45.
            it.copy(messages = messages.takeLast(MAX_VISIBLE_MESSAGES))
        }
    }

    internal fun updateUnreadTextCounts(counts: Map<String, Int>) {
        mutableSnapshot.update {
            // Counts of zero or below are dropped, so a peer missing from the map has no unread
            // text.
            it.copy(unreadTextByPeerNodeId = counts.filterValues { count -> count > 0 })
        }
    }

    /** Each publisher changes only its own figures of the summary. */
    internal fun updateOperationsSummary(change: (PrototypeOperationsSummary) -> PrototypeOperationsSummary) {
        // The lambda can run more than once under contention, so it should only compute a value.
        mutableSnapshot.update { it.copy(operations = change(it.operations)) }
    }

    internal fun updateFieldDataInventory(
        storedSessionCount: Int,
        storedEventCount: Int,
    ) {
        // Negative counts are clamped to zero, and the other field-data values are kept.
        mutableSnapshot.update {
            it.copy(
                fieldData = it.fieldData.copy(
                    storedSessionCount = storedSessionCount.coerceAtLeast(0),
                    storedEventCount = storedEventCount.coerceAtLeast(0),
                ),
            )
        }
    }

    internal fun updateFieldDataStatus(status: PrototypeFieldDataSnapshot) {
        mutableSnapshot.update { it.copy(fieldData = status) }
    }

    internal fun updateFieldTestProgress(progress: PrototypeFieldTestProgressSnapshot) {
        mutableSnapshot.update { it.copy(fieldTest = progress) }
    }

    internal fun addMessage(message: PrototypeMessageSnapshot) {
        mutableSnapshot.update {
            // Appends and then trims, so once thirty are held the oldest message falls off.
            it.copy(messages = (it.messages + message).takeLast(MAX_VISIBLE_MESSAGES))
        }
    }
}
