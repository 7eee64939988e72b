/*
 * Packages the adapter's connectToGroupOwner call for this group info as a suspend action to run
 * later.
 */
package com.alvora.c2r.platform

import android.net.wifi.p2p.WifiP2pInfo

internal class GroupOwnerConnectStep(
    private val adapter: WifiDirectPrototypeAdapter,
    private val info: WifiP2pInfo,
) : suspend () -> Unit {
    override suspend fun invoke() {
        adapter.connectToGroupOwner(info)
    }
}
