/*
 * Pairs a stored ops record with its direct message frame.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.PrototypeDirectMessageFrame

internal data class PrototypeQueuedFrame(
    val record: PrototypeOpsRecordEntity,
    val frame: PrototypeDirectMessageFrame,
)
