package com.alvora.c2r.core.routing

/** Outcome of validating a downstream transfer. */
sealed interface DownstreamTransferValidation {
    data object Accepted : DownstreamTransferValidation

    /**
     * A rejection carries exactly one reason; acceptance carries none.
     */
    data class Rejected(val reason: DownstreamTransferRejection) : DownstreamTransferValidation
}
