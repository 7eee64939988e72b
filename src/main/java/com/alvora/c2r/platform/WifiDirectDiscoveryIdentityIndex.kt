/*
 * Remembers which node id each normalized device address last advertised, so later discoveries
 * that lack an id still resolve; retainNodeIds drops mappings to inactive nodes and clear resets
 * all.
 */
package com.alvora.c2r.platform

import java.util.Locale

internal class WifiDirectDiscoveryIdentityIndex {
    private val nodeIdByDeviceAddress = LinkedHashMap<String, String>()

    fun resolveNodeId(
        deviceAddress: String?,
        advertisedNodeId: String?
    ): String? {
        val normalizedAddress = deviceAddress.normalizeDeviceAddress()
        val cleanAdvertisedNodeId = advertisedNodeId?.trim()?.takeIf(String::isNotBlank)

        // Remember the advertised id so later discoveries of the same device without one still resolve.
        if (normalizedAddress != null && cleanAdvertisedNodeId != null) {
            nodeIdByDeviceAddress[normalizedAddress] = cleanAdvertisedNodeId
        }

        // A fresh advertised id always wins; otherwise the stored id for the address, or null.
        return cleanAdvertisedNodeId ?: normalizedAddress?.let(nodeIdByDeviceAddress::get)
    }

    fun retainNodeIds(activeNodeIds: Set<String>) {
        nodeIdByDeviceAddress.entries.removeAll { (_, nodeId) -> nodeId !in activeNodeIds }
    }

    fun clear() {
        nodeIdByDeviceAddress.clear()
    }

    /**
     * Trimming and lowercasing make " AA:BB " and "aa:bb" share one map key.
     */
    private fun String?.normalizeDeviceAddress(): String? =
        this?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank)
}
