/*
 * Picks the highest protocol version both sides support by intersecting every local range with
 * every remote range of the same major.
 */
package com.alvora.c2r.core.protocol

object ProtocolNegotiation {

    fun highestCommon(
        local: Collection<ProtocolRange>,
        remote: Collection<ProtocolRange>,
    ): ProtocolVersion? {
        var selected: ProtocolVersion? = null
        for (localRange in local) {
            for (remoteRange in remote) {
                if (localRange.major != remoteRange.major) continue
                val minimumMinor = maxOf(localRange.minimumMinor, remoteRange.minimumMinor)
                val maximumMinor = minOf(localRange.maximumMinor, remoteRange.maximumMinor)
                if (minimumMinor > maximumMinor) continue
                // The largest shared minor of an overlap is the candidate. For example, local
                // 1.0..3 and remote 1.2..5 overlap in 2..3, giving 1.3. The result is null if no
                // pair overlaps or either side is empty.
                val candidate = ProtocolVersion(localRange.major, maximumMinor)
                if (selected == null || candidate > selected) selected = candidate
            }
        }
        return selected
    }
}
