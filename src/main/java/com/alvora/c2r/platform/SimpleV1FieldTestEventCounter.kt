/*
 * Tracks, for each probe sequence number, which of four stages (attempted, written, acknowledged,
 * received) has happened. All four sets share one lock, so marks and snapshots see a consistent
 * view. Every mark call rejects sequences outside 1..PROBE_COUNT, and snapshot copies the sets so
 * callers never see later changes.
 */
package com.alvora.c2r.platform

class SimpleV1FieldTestEventCounter {
    private val lock = Any()
    private val writtenSequences = LinkedHashSet<Int>()
    private val acknowledgedSequences = LinkedHashSet<Int>()
    private val receivedSequences = LinkedHashSet<Int>()
    private val attemptedSequences = LinkedHashSet<Int>()

    fun markAttempted(sequence: Int) {
        synchronized(lock) {
            requireSequence(sequence)
            attemptedSequences.add(sequence)
        }
    }

    fun markWritten(sequence: Int) {
        synchronized(lock) {
            requireSequence(sequence)
            // A write implies an attempt, so marking a sequence written also records it as
            // attempted, even if markAttempted was never called.
            attemptedSequences.add(sequence)
            writtenSequences.add(sequence)
        }
    }

    fun markAcknowledged(sequence: Int) {
        synchronized(lock) {
            requireSequence(sequence)
            // An acknowledgement needs an earlier markWritten for the same sequence; for example,
            // markAcknowledged(7) before markWritten(7) throws IllegalStateException.
            check(sequence in writtenSequences) {
                "Field Test ACK cannot precede the matching socket write"
            }
            acknowledgedSequences.add(sequence)
        }
    }

    fun markReceived(sequence: Int) {
        synchronized(lock) {
            requireSequence(sequence)
            receivedSequences.add(sequence)
        }
    }

    fun snapshot(): SimpleV1FieldTestEventSnapshot =
        synchronized(lock) {
            SimpleV1FieldTestEventSnapshot(
                attemptedSequences = attemptedSequences.toSet(),
                writtenSequences = writtenSequences.toSet(),
                acknowledgedSequences = acknowledgedSequences.toSet(),
                receivedSequences = receivedSequences.toSet(),
            )
        }

    private fun requireSequence(sequence: Int) {
        require(sequence in 1..SimpleV1FieldTestLimits.PROBE_COUNT) {
            "Field Test sequence is outside 1..100"
        }
    }
}
