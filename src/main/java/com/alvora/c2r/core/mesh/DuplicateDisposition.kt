/*
 * Lists the three outcomes EvidenceConflictPolicy.classify returns when comparing evidence.
 */
package com.alvora.c2r.core.mesh

enum class DuplicateDisposition {
    NEW,
    IDEMPOTENT_REPLAY,
    CONFLICT_QUARANTINE
}
