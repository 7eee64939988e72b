/*
 * Models one immutable field-test quantum: a time window opened by start, in which at most five
 * probes may begin and data and ack events are counted. Each call checks the timestamp first and
 * returns a new state inside an accepted or rejected result. Callers must carry the returned state
 * forward.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis

data class FieldTestQuantumState private constructor(
    val startedAt: EpochMillis,
    val probesStarted: Int,
    val actualDataSent: Int,
    val actualAcksReceived: Int,
) {
    init {
        require(probesStarted in 0..MAX_PROBES)
        require(actualDataSent >= 0)
        require(actualAcksReceived >= 0)
    }

    val progressEvents: Int get() = actualDataSent + actualAcksReceived

    fun startProbe(at: EpochMillis): FieldTestProbeAdmission {
        // Time checks run before the probe limit, so an expired quantum reports TIME_LIMIT even
        // when all probes are used.
        durationRejection(at)?.let { return FieldTestProbeAdmission.Rejected(it) }
        if (probesStarted >= MAX_PROBES) {
            return FieldTestProbeAdmission.Rejected(FieldTestQuantumRejection.PROBE_LIMIT)
        }
        return FieldTestProbeAdmission.Accepted(copy(probesStarted = probesStarted + 1))
    }

    fun record(event: FieldTestProgressEvent, at: EpochMillis): FieldTestProgressUpdate {
        durationRejection(at)?.let { return FieldTestProgressUpdate.Rejected(it) }
        val next = when (event) {
            FieldTestProgressEvent.ACTUAL_DATA_SENT -> copy(actualDataSent = actualDataSent + 1)
            FieldTestProgressEvent.ACTUAL_ACK_RECEIVED -> copy(actualAcksReceived = actualAcksReceived + 1)
            // Failures are accepted but leave every count unchanged.
            FieldTestProgressEvent.CONNECT_FAILED,
            FieldTestProgressEvent.ACK_TIMEOUT -> this
        }
        return FieldTestProgressUpdate.Accepted(next)
    }

    private fun durationRejection(at: EpochMillis): FieldTestQuantumRejection? = when {
        at < startedAt -> FieldTestQuantumRejection.CLOCK_MOVED_BACKWARDS
        // Example: with startedAt 10_000, a call at 11_000 gets TIME_LIMIT, while a call at 10_999
        // passes.
        at.value - startedAt.value >= MAX_MILLIS -> FieldTestQuantumRejection.TIME_LIMIT
        else -> null
    }

    companion object {
        const val MAX_PROBES = 5
        const val MAX_MILLIS = 1_000L

        fun start(at: EpochMillis): FieldTestQuantumState =
            FieldTestQuantumState(at, 0, 0, 0)
    }
}
