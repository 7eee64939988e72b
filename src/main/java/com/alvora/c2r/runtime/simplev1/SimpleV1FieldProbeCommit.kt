/*
 * An ack commit that carries exactly one field probe commit proof as its payload.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1FieldProbeCommit(
    val proof: SimpleV1FieldProbeCommitProof
) : SimpleV1AckCommit
