/*
 * Enumerates the rejection reasons that DownstreamTransferValidation.Rejected carries when a
 * downstream transfer fails validation.
 */
package com.alvora.c2r.core.routing

/** Reasons a downstream transfer is rejected. */
enum class DownstreamTransferRejection {
    BREADCRUMB_STALE,
    AT_DESTINATION,
    CHILD_BREADCRUMB_MISSING,
    CHILD_NOT_DIRECT,
    ACTUAL_CONNECTED_PEER_MISMATCH,
    POINTS_BACK_TO_PREVIOUS_HOP,
    PULSE_MISMATCH,
    NON_DECREASING_DISTANCE,
}
