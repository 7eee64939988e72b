/*
 * Outcome of starting a probe: the advanced quantum state, or a refusal reason.
 */
package com.alvora.c2r.core.routing

sealed interface FieldTestProbeAdmission {
    data class Accepted(val state: FieldTestQuantumState) : FieldTestProbeAdmission
    data class Rejected(val reason: FieldTestQuantumRejection) : FieldTestProbeAdmission
}
