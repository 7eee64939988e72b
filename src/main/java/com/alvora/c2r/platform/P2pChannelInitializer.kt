/*
 * Opens a Wi-Fi Direct channel bound to the adapter's app context, with its callbacks delivered on
 * the main looper.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper

internal class P2pChannelInitializer(
    private val manager: WifiP2pManager,
    private val adapter: WifiDirectPrototypeAdapter,
) {
    /**
     * The lambda runs when the channel is lost; it only posts a status line and does not
     * reinitialize anything.
     */
    fun run(): WifiP2pManager.Channel = manager.initialize(adapter.appContext, Looper.getMainLooper()) {
        PrototypeMeshState.updateStatus(
            "Wi-Fi Direct channel disconnected",
            "Wi-Fi Direct channel disconnected",
        )
    }
}
