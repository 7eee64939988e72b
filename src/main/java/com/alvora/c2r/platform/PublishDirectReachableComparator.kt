/*
 * Puts directReachable KnownPeer entries ahead of unreachable ones by comparing b's flag with a's;
 * other types fail the cast.
 */
package com.alvora.c2r.platform

internal class PublishDirectReachableComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as WifiDirectPrototypeAdapter.KnownPeer).directReachable,
        (a as WifiDirectPrototypeAdapter.KnownPeer).directReachable,
    )
}
