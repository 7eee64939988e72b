/*
 * Cancels any pending Wi-Fi Direct connect on the given channel, ignoring the framework's success
 * or failure callback.
 */
package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.net.wifi.p2p.WifiP2pManager

internal class RecoverExpiredGoElectionSimpleCancel(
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
