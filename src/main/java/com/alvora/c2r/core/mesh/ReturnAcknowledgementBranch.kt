package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis

/** In-transit and origin-receipt observations for one return acknowledgement. */
data class ReturnAcknowledgementBranch(
    val inTransitAt: EpochMillis?,
    val originReceivedAt: EpochMillis?,
)
