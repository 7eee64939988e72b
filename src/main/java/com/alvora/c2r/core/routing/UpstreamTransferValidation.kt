/*
 * Result of an upstream transfer check: accepted, or rejected with one reason.
 */
package com.alvora.c2r.core.routing

sealed interface UpstreamTransferValidation {
    data object Accepted : UpstreamTransferValidation
    data class Rejected(val reason: UpstreamTransferRejection) : UpstreamTransferValidation
}
