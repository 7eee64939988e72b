/*
 * Bridges Android network callbacks into Compose state: each availability, loss or capability
 * change re-runs updateConnectivitySnapshot with the shared MutableState.
 */
package com.alvora.c2r

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

internal class ConnectivityCallback(
    private val connectivityManager: ConnectivityManager,
    private val snapshot: MutableState<ConnectivitySnapshot>
) : ConnectivityManager.NetworkCallback() {
    /**
     * The network argument is never used here, so each update depends only on the manager and the
     * state passed in.
     */
    override fun onAvailable(network: Network) {
        updateConnectivitySnapshot(connectivityManager, snapshot)
    }

    override fun onLost(network: Network) {
        updateConnectivitySnapshot(connectivityManager, snapshot)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        updateConnectivitySnapshot(connectivityManager, snapshot)
    }
}
