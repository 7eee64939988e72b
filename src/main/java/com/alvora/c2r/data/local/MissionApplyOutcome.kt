/*
 * Sealed result with three cases: None, Applied carrying the resulting MissionRevision, or
 * Conflict with a reason code and a possibly null accepted hash. A when over it can be exhaustive
 * without an else branch.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.MissionRevision

internal sealed interface MissionApplyOutcome {
    data object None : MissionApplyOutcome

    data class Applied(val projection: MissionRevision) : MissionApplyOutcome

    data class Conflict(
        val acceptedHash: ContentHash?,
        val reasonCode: String,
    ) : MissionApplyOutcome
}
