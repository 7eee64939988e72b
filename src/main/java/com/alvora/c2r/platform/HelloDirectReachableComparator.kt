/*
 * Puts KnownPeer items with directReachable true before false by comparing b against a; other
 * element types fail the cast.
 */
package com.alvora.c2r.platform

internal class HelloDirectReachableComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as WifiDirectPrototypeAdapter.KnownPeer).directReachable,
        (a as WifiDirectPrototypeAdapter.KnownPeer).directReachable,
    )
}
