/*
 * Reads the active network's capabilities and publishes the result as a whole new immutable
 * snapshot through a Compose MutableState, so anything reading that state sees the change. Fields
 * are never edited in place. When no capabilities are available, the result is false, false and
 * "-".
 */
package com.alvora.c2r

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

internal data class ConnectivitySnapshot(
  val hasInternetCapability: Boolean = false,
  val validatedInternet: Boolean = false,
  val transportLabel: String = "-",
)

/** Reads the active network's capabilities into the snapshot the screen shows. */
internal fun updateConnectivitySnapshot(
    manager: ConnectivityManager,
    snapshot: MutableState<ConnectivitySnapshot>,
) {
    /**
     * runCatching turns any exception from these calls into null, so a failed query gives the same
     * snapshot as having no capabilities.
     */
    val capabilities = runCatching { manager.getNetworkCapabilities(manager.activeNetwork) }.getOrNull()
    snapshot.value = ConnectivitySnapshot(
        hasInternetCapability = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        validatedInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        transportLabel = when {
            capabilities == null -> "-"
            // The checks run in order, so a network reporting both Wi-Fi and cellular transports
            // is labelled wifi.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        },
    )
}
