package com.alvora.c2r.platform

import com.alvora.c2r.runtime.PrototypeFieldTestProbePayload

/**
 * Orders probes by ascending sequence, and equal sequences compare as ties.
 */
private class FieldTestProbeSequenceComparator : Comparator<PrototypeFieldTestProbePayload> {
    override fun compare(left: PrototypeFieldTestProbePayload, right: PrototypeFieldTestProbePayload): Int =
        left.sequence.compareTo(right.sequence)
}
