/*
 * Cancels any pending Wi-Fi Direct connect on the given channel and discards whether the framework
 * accepted the request.
 */
package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.net.wifi.p2p.WifiP2pManager

internal class RecoverExpiredGoElectionP2pCancel(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
) {
    @SuppressLint("MissingPermission")
    fun run() {
        manager.cancelConnect(
            channel,
            WifiDirectPrototypeAdapter.IgnoreActionListener,
        )
    }
}
