/*
 * Reasons RecordAdmissionPolicy.rejection can give for refusing an envelope, one per failed rule.
 */
package com.alvora.c2r.core.mesh

enum class RecordAdmissionRejection {
    CONFIDENTIAL_PAYLOAD_MUST_BE_SEALED,
    CREATED_TOO_FAR_IN_FUTURE,
    EXPIRED,
    TTL_EXCEEDS_TYPE_LIMIT,
}
