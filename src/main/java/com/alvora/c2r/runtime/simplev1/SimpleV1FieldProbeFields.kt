/*
 * A plain carrier for one field probe's values, with no validation on construction.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1FieldProbeFields(
    val probeId: String,
    val testSessionId: String,
    val sequence: Int,
    val modePathToken: String,
    val originNodeId: String,
    val targetNodeId: String,
    val payload: SimpleV1Bytes,
    val payloadHash: String
)
