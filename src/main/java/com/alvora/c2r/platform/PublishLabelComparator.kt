/*
 * Chains after a previous comparator and orders its ties by KnownPeer label.
 */
package com.alvora.c2r.platform

internal class PublishLabelComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Unlike the other tie-breakers, a comes first here, so the order is ascending and
            // "alpha" sorts before "beta".
            compareValues(
                (a as WifiDirectPrototypeAdapter.KnownPeer).label,
                (b as WifiDirectPrototypeAdapter.KnownPeer).label,
            )
        }
    }
}
