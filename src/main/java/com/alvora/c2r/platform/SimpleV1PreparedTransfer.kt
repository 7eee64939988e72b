/*
 * Bundles an outbound work item with its data subject, its manifest entry and a piggyback flag as
 * one immutable value.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.runtime.simplev1.SimpleV1DataSubject
import com.alvora.c2r.runtime.simplev1.SimpleV1ManifestEntry

internal data class SimpleV1PreparedTransfer(
    val work: OutboundWork,
    val subject: SimpleV1DataSubject,
    val manifestEntry: SimpleV1ManifestEntry,
    val piggyback: Boolean,
)
