/*
 * Reasons a delivery evidence authorization can be rejected, each naming a required condition.
 */
package com.alvora.c2r.core.mesh

enum class EvidenceAuthorizationRejection {
    RECORD_BINDING_REQUIRED,
    TIME_WINDOW_REQUIRED,
    ORIGIN_REQUIRED,
    DESTINATION_REQUIRED,
    TRANSFER_SESSION_REQUIRED,
    GATEWAY_AUTHORITY_REQUIRED,
    EXTERNAL_AUTHORITY_REQUIRED
}
