/*
 * Wraps an existing peer ordering and breaks its ties by the peer's connected flag.
 */
package com.alvora.c2r.platform

internal class KnownPeerConnectedTieBreaker(
    private val previous: Comparator<WifiDirectPrototypeAdapter.KnownPeer>,
) : Comparator<WifiDirectPrototypeAdapter.KnownPeer> {
    override fun compare(
        left: WifiDirectPrototypeAdapter.KnownPeer,
        right: WifiDirectPrototypeAdapter.KnownPeer,
    ): Int {
        val previousResult = previous.compare(left, right)
        if (previousResult != 0) return previousResult
        // Reversed operands put connected peers first: left connected and right not gives
        // false.compareTo(true) = -1.
        return right.connected.compareTo(left.connected)
    }
}
