/*
 * Reacts to the outcome of a Simple V1 Wi-Fi Direct connect request: success posts a status naming
 * the last eight characters of the grant's node ID as group owner, and failure resets the
 * adapter's pending-connection state.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.launch

internal class SimpleV1RequesterListener(
    private val pair: WifiDirectPrototypeAdapter.ActiveSimpleV1Pair,
    private val adapter: WifiDirectPrototypeAdapter,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        PrototypeMeshState.updateStatus(
            "Sync requested; ${pair.grant.nodeId.takeLast(8)} will be group owner",
        )
        adapter.logDiagnostic("Simple V1 requester initiated Wi-Fi Direct connection")
    }

    override fun onFailure(reason: Int) {
        // Both fields are cleared before the refresh is launched, so that refresh starts with no
        // pending connection or active pair recorded.
        adapter.connectingDeviceAddress = null
        adapter.activeSimpleV1Pair = null
        // The cooldown ends at the current time plus a reason-dependent duration from
        // connectFailureCooldownMillis.
        adapter.connectCooldownUntilEpochMillis = System.currentTimeMillis() + adapter.connectFailureCooldownMillis(reason)
        // If scope is null, no refresh is scheduled.
        adapter.scope?.launch {
            adapter.refreshSimpleV1AdvertisementDecision()
        }
        PrototypeMeshState.updateStatus(
            "Wi-Fi Direct sync request failed",
            adapter.wifiP2pReasonName(reason),
        )
    }
}
