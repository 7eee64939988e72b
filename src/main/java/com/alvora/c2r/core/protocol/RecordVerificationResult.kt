/*
 * Either wraps a record that passed verification or names why it failed; only this module can
 * construct Verified.
 */
package com.alvora.c2r.core.protocol

/** Explicit result for untrusted mesh-record verification. */
public sealed interface RecordVerificationResult {
    public class Verified internal constructor(public val value: VerifiedMeshRecord) :
        RecordVerificationResult

    public data class Rejected(public val reason: RecordRejection) : RecordVerificationResult
}
