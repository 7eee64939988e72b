/*
 * Asks the framework to remove the current Wi-Fi Direct group; the listener does the adapter
 * cleanup or logs the failure.
 */
package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.net.wifi.p2p.WifiP2pManager

internal class ReleaseIdleGroupRemoval(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val adapter: WifiDirectPrototypeAdapter,
) {
    @SuppressLint("MissingPermission")
    fun run() {
        manager.removeGroup(channel, ReleaseIdleWifiDirectGroupListener(adapter))
    }
}
