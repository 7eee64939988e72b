/*
 * Tracks one field test run of up to 100 numbered measurements and hands them out in reservations
 * of at most five sequences. A caller asks for a reservation only when operational work is not
 * ready. It then claims the reservation with its ticket and target peer, and reports the attempted
 * sequences to advance the run. All state sits behind one lock, and a run must be stopped before
 * another can start.
 */
package com.alvora.c2r.platform

import java.util.UUID

class SimpleV1FieldTestQueue(
    private val ticketFactory: () -> String = { "ft-${UUID.randomUUID()}" },
) {
    private data class ActiveRun(
        val sessionId: String,
        val path: SimpleV1FieldTestPath,
        val targetPeerNodeId: String,
        var nextSequence: Int = 1,
        var reservation: SimpleV1FieldTestQuantumReservation? = null,
    ) {
        /**
         * completed is true only once every sequence up to 100 has been passed and no reservation
         * is outstanding.
         */
        fun snapshot(): SimpleV1FieldTestRunSnapshot = SimpleV1FieldTestRunSnapshot(
            sessionId = sessionId,
            path = path,
            targetPeerNodeId = targetPeerNodeId,
            nextSequence = nextSequence,
            completed = nextSequence > MAX_MEASUREMENTS && reservation == null,
        )
    }

    private val lock = Any()
    // Holds at most one run; null means no run is active.
    private var run: ActiveRun? = null

    // Stays true while sequences remain, even if a reservation currently covers them.
    fun hasWaitingWork(): Boolean = synchronized(lock) {
        val active = run ?: return@synchronized false
        active.nextSequence <= MAX_MEASUREMENTS
    }

    fun start(
        sessionId: String,
        path: SimpleV1FieldTestPath,
        targetPeerNodeId: String,
    ): SimpleV1FieldTestRunSnapshot = synchronized(lock) {
        check(run == null) { "a Field Test run is already active" }
        require(sessionId.isNotBlank()) { "Field Test session ID is required" }
        require(targetPeerNodeId.isNotBlank()) { "Field Test target is required" }
        val started = ActiveRun(sessionId, path, targetPeerNodeId)
        run = started
        started.snapshot()
    }

    fun snapshot(sessionId: String? = null): SimpleV1FieldTestRunSnapshot? = synchronized(lock) {
        val active = run ?: return@synchronized null
        if (sessionId != null && active.sessionId != sessionId) return@synchronized null
        active.snapshot()
    }

    fun reserveIfOperationalIdle(
        operationalWorkReady: Boolean,
        nowEpochMillis: Long,
    ): SimpleV1FieldTestQuantumReservation? = synchronized(lock) {
        require(nowEpochMillis >= 0) { "current time must not be negative" }
        val active = run ?: return@synchronized null
        // Operational work takes priority: an unclaimed reservation is dropped so its sequences
        // are reissued later, while a claimed one is kept.
        if (operationalWorkReady) {
            if (active.reservation != null && !active.reservation!!.claimed) {
                active.reservation = null
            }
            return@synchronized null
        }
        if (active.nextSequence > MAX_MEASUREMENTS) return@synchronized null

        val existing = active.reservation
        // A claimed reservation never expires here, and an unclaimed one is returned unchanged
        // until its deadline passes.
        if (existing != null && (existing.claimed || nowEpochMillis < existing.expiresAtEpochMillis)) {
            return@synchronized existing
        }

        // An expired, unclaimed reservation is reissued from its own first sequence.
        val start = existing?.sequences?.first() ?: active.nextSequence
        // Example: with nextSequence 98, start is 98 and the end is min(100, 102) = 100, giving
        // sequences 98, 99 and 100.
        val quantumEnd = minOf(MAX_MEASUREMENTS, start + QUANTUM_SIZE - 1)
        val reservation = SimpleV1FieldTestQuantumReservation(
            sessionId = active.sessionId,
            path = active.path,
            targetPeerNodeId = active.targetPeerNodeId,
            ticket = ticketFactory(),
            // Field probes are hop-local and follow no route, so their sessions carry revision 0.
            routeRevision = 0L,
            sequences = (start..quantumEnd).toList(),
            expiresAtEpochMillis = nowEpochMillis + RESERVATION_MILLIS,
        )
        active.reservation = reservation
        reservation
    }

    fun claim(
        ticket: String,
        peerNodeId: String,
    ): SimpleV1FieldTestQuantumReservation? = synchronized(lock) {
        val active = run ?: return@synchronized null
        val reservation = active.reservation ?: return@synchronized null
        if (reservation.ticket != ticket || reservation.targetPeerNodeId != peerNodeId) {
            return@synchronized null
        }
        // Claiming again with the same ticket and peer returns the already claimed copy.
        reservation.copy(claimed = true).also { active.reservation = it }
    }

    fun owns(ticket: String): Boolean = synchronized(lock) {
        run?.reservation?.ticket == ticket
    }

    fun releaseUnclaimed(ticket: String) {
        synchronized(lock) {
            val active = run ?: return
            val reservation = active.reservation ?: return
            if (reservation.ticket == ticket && !reservation.claimed) active.reservation = null
        }
    }

    fun completeQuantum(
        ticket: String,
        attemptedSequences: Set<Int>,
    ): SimpleV1FieldTestRunSnapshot? = synchronized(lock) {
        val active = run ?: return@synchronized null
        // A missing or mismatched ticket leaves the run unchanged and still reports its state.
        val reservation = active.reservation ?: return@synchronized active.snapshot()
        if (reservation.ticket != ticket) return@synchronized active.snapshot()
        require(attemptedSequences.all { it in reservation.sequences }) {
            "Field Test result contains a sequence outside its quantum"
        }
        // Progress jumps past the highest attempted sequence, so skipped sequences count as done.
        // An empty set leaves nextSequence unchanged but still clears the reservation. Example:
        // nextSequence 6 with attempted {6, 8} gives 9.
        attemptedSequences.maxOrNull()?.let { lastAttempted ->
            active.nextSequence = maxOf(active.nextSequence, lastAttempted + 1)
        }
        active.reservation = null
        active.snapshot()
    }

    fun stop(sessionId: String? = null): SimpleV1FieldTestRunSnapshot? = synchronized(lock) {
        val active = run ?: return@synchronized null
        if (sessionId != null && active.sessionId != sessionId) return@synchronized null
        // The snapshot is taken before clearing, so it reports progress at the moment of stopping.
        val stopped = active.snapshot()
        run = null
        stopped
    }

    companion object {
        private const val MAX_MEASUREMENTS = 100
        private const val QUANTUM_SIZE = 5
        private const val RESERVATION_MILLIS = 15_000L
    }
}
