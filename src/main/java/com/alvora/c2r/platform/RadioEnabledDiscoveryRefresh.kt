/*
 * Restarts service discovery from a coroutine, tagged with the radio_enabled reason.
 */
package com.alvora.c2r.platform

internal class RadioEnabledDiscoveryRefresh(
    private val adapter: WifiDirectPrototypeAdapter,
) {
    suspend fun run() {
        adapter.refreshServiceDiscovery("radio_enabled", true)
    }
}
