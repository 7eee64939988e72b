/*
 * Marks a page position by observation time and evidence id.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.EvidenceId

data class EvidenceCursor(
    val observedAt: EpochMillis,
    val evidenceId: EvidenceId
)
