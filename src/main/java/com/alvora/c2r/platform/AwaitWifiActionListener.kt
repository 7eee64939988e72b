/*
 * Bridges a WifiP2pManager callback to a suspended coroutine, resuming it with Unit on success or
 * with an IllegalStateException carrying the description and integer reason on failure.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class AwaitWifiActionListener(
    private val continuation: CancellableContinuation<Unit>,
    private val description: String,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        // Does nothing once the continuation is cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onFailure(reason: Int) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException("$description failed: $reason"))
        }
    }
}
