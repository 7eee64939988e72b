/*
 * Handles the result of removing the idle group. On success it clears the adapter's cached group,
 * election and connecting address, marks the mesh as having no group and restarts discovery. On
 * failure it only logs.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.launch

internal class ReleaseIdleWifiDirectGroupListener(
    private val adapter: WifiDirectPrototypeAdapter,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        adapter.lastGroupInfo = null
        adapter.activeGoElection = null
        adapter.connectingDeviceAddress = null
        PrototypeMeshState.updateGroup(false, null)
        PrototypeMeshState.updateStatus("Sync complete; Direct peers remain discoverable")
        // When the adapter has no scope, the launch is skipped and discovery is not restarted.
        adapter.scope?.launch {
            adapter.refreshServiceDiscovery("sync_complete", true)
        }
        adapter.logDiagnostic("idle sync group released")
    }

    override fun onFailure(reason: Int) {
        adapter.logDiagnostic("idle group release failed: ${adapter.wifiP2pReasonName(reason)}")
    }
}
