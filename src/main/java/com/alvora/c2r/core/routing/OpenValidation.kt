/*
 * The result of open validation: either accepted, or rejected with one reason.
 */
package com.alvora.c2r.core.routing

sealed interface OpenValidation {
    data object Accepted : OpenValidation
    data class Rejected(val reason: OpenRejection) : OpenValidation
}
