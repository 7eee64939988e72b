/*
 * Suspend action calling the adapter's refreshServiceDiscovery with "no_group" and false.
 */
package com.alvora.c2r.platform

internal class NoGroupDiscoveryRefresh(
    private val adapter: WifiDirectPrototypeAdapter,
) : suspend () -> Unit {
    override suspend fun invoke() {
        adapter.refreshServiceDiscovery("no_group", false)
    }
}
