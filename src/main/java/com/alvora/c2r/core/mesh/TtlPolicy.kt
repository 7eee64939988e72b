/*
 * Decides record expiry from the envelope's expiresAt; a record counts as expired at that exact
 * instant, and remaining time clamps to zero instead of going negative.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.RecordEnvelope

public object TtlPolicy {
    public fun isExpired(envelope: RecordEnvelope, now: EpochMillis): Boolean = now >= envelope.expiresAt

    public fun remaining(envelope: RecordEnvelope, now: EpochMillis): DurationMillis =
        if (isExpired(envelope, now)) DurationMillis(0L) else DurationMillis(envelope.expiresAt.value - now.value)
}
