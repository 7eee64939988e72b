/*
 * Outcome of recording a progress event: the next quantum state, or a refusal reason.
 */
package com.alvora.c2r.core.routing

sealed interface FieldTestProgressUpdate {
    data class Accepted(val state: FieldTestQuantumState) : FieldTestProgressUpdate
    data class Rejected(val reason: FieldTestQuantumRejection) : FieldTestProgressUpdate
}
