/*
 * Ends a Compose disposable effect by unregistering the connectivity callback, skipping the call
 * when no manager was supplied.
 */
package com.alvora.c2r

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ConnectivityDisposable(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: ConnectivityCallback
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from unregistering, such as for a callback that was
        // never registered.
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
