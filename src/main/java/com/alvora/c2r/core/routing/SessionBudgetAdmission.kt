/*
 * Admission result carrying either the accepted budget state or a rejection reason.
 */
package com.alvora.c2r.core.routing

sealed interface SessionBudgetAdmission {
    data class Accepted(val state: PairSessionBudgetState) : SessionBudgetAdmission

    data class Rejected(val reason: SessionBudgetRejection) : SessionBudgetAdmission
}
