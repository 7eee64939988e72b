/*
 * Chains after a previous comparator and breaks its ties by lastSeenAtEpochMillis, newest first.
 */
package com.alvora.c2r.platform

internal class HelloLastSeenComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Arguments are swapped, so a peer seen at 2000 sorts before one seen at 1000.
            compareValues(
                (b as WifiDirectPrototypeAdapter.KnownPeer).lastSeenAtEpochMillis,
                (a as WifiDirectPrototypeAdapter.KnownPeer).lastSeenAtEpochMillis,
            )
        }
    }
}
