/*
 * Suspend action that releases the adapter's idle Wi-Fi Direct group, then refreshes its Simple V1
 * advertisement decision.
 */
package com.alvora.c2r.platform

internal class IdleGroupReleaseAndRefresh(
    private val adapter: WifiDirectPrototypeAdapter,
) : suspend () -> Unit {
    override suspend fun invoke() {
        adapter.releaseIdleWifiDirectGroup()
        adapter.refreshSimpleV1AdvertisementDecision()
    }
}
