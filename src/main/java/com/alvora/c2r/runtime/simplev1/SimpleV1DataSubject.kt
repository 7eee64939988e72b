/*
 * Contract for DATA payloads: identity, hash and canonical bytes, whose declared size DATA frames
 * bound.
 */
package com.alvora.c2r.runtime.simplev1

public interface SimpleV1DataSubject {
    public val subjectType: SimpleV1SubjectType
    public val subjectId: String
    public val subjectHash: String
    public val canonicalSizeBytes: Int
    public fun canonicalBytes(): ByteArray
}
