/*
 * Immutable copy of the four sequence sets that the counter's snapshot captures.
 */
package com.alvora.c2r.platform

data class SimpleV1FieldTestEventSnapshot(
    val attemptedSequences: Set<Int>,
    val writtenSequences: Set<Int>,
    val acknowledgedSequences: Set<Int>,
    val receivedSequences: Set<Int>,
)
