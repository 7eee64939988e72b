/*
 * Checks that an ACK frame answers a FieldProbe DATA frame and returns the commit proof it
 * carries. The subject type is checked first. Exact correlation is then delegated to the ACK
 * frame, and only after that is the commit cast. Any failed step throws instead of returning.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof

object SimpleV1FieldTestAckVerifier {
    fun requireExact(
        data: SimpleV1DataFrame,
        acknowledgement: SimpleV1AckFrame,
    ): SimpleV1FieldProbeCommitProof {
        require(data.subject is SimpleV1FieldProbe) { "Field Test ACK verifier requires FieldProbe DATA" }
        acknowledgement.requireExactCorrelation(data)

        return (acknowledgement.commit as? SimpleV1FieldProbeCommit)?.proof
            ?: throw IllegalArgumentException("Field Test ACK must contain FieldProbeCommit proof")
    }
}
