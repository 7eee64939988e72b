/*
 * Receives the outcome of a service-discovery request whose reason tag and start time are fixed at
 * construction. Success updates the status and publishes a discovery-started event. Failure is
 * reported through the status, a backpressure event and the diagnostic log, throttled by a
 * timestamp stored on the adapter.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import com.alvora.c2r.runtime.MeshRuntimeEventKind

internal class RefreshServiceDiscoveryListener(
    private val reason: String,
    private val adapter: WifiDirectPrototypeAdapter,
    private val now: Long,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        PrototypeMeshState.updateStatus(if (reason == "manual") "Refreshing C2R Wi-Fi Direct peers" else "Discovering C2R Wi-Fi Direct peers")
        adapter.publishEvent(MeshRuntimeEventKind.DISCOVERY_STARTED, "wifi-direct service discovery refreshed: $reason")
        // Only manual refreshes are logged on success, so automatic refreshes leave no diagnostic
        // entry.
        if (reason == "manual") adapter.logDiagnostic("service discovery refresh accepted: $reason")
    }

    override fun onFailure(reasonCode: Int) {
        val detail = "discover services failed: ${adapter.wifiP2pReasonName(reasonCode)}"
        // Automatic refresh failures are reported at most once per minute.
        val shouldReport = reason == "manual" || now - adapter.lastDiscoveryFailureAtEpochMillis >= 60_000L
        if (shouldReport) {
            // The time is stamped only when a failure is reported, so the minute runs from the
            // last report: a failure 30 s later stays silent, and one 60 s later is shown.
            adapter.lastDiscoveryFailureAtEpochMillis = now
            PrototypeMeshState.updateStatus("Wi-Fi Direct discovery waiting", detail)
            adapter.publishEvent(MeshRuntimeEventKind.BACKPRESSURE, detail)
            adapter.logDiagnostic(detail)
        }
    }
}
