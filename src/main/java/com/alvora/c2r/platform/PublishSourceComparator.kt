/*
 * Chains after a previous comparator and breaks its ties by whether each peer's source equals
 * "prototype_socket".
 */
package com.alvora.c2r.platform

internal class PublishSourceComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            // Booleans compare false before true, so negating the result gives -1 for a
            // prototype_socket peer against any other source; two peers of the same kind tie at 0.
            previousCompare
        } else {
            // Peers learned over the prototype socket sort first.
            compareValues(
                (a as WifiDirectPrototypeAdapter.KnownPeer).source == "prototype_socket",
                (b as WifiDirectPrototypeAdapter.KnownPeer).source == "prototype_socket",
            ).times(-1)
        }
    }
}
