/*
 * One manifest item, linking a work ID to a typed, hashed subject at a message layer. Construction
 * passes both IDs and the hash through the shared validation checks.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1ManifestEntry(
    val workId: String,
    val subjectType: SimpleV1SubjectType,
    val subjectId: String,
    val subjectHash: String,
    val layer: SimpleV1MessageLayer
) {
    init {
        SimpleV1Validation.requireId(workId, "manifest work ID")
        SimpleV1Validation.requireId(subjectId, "manifest subject ID")
        SimpleV1Validation.requireHash(subjectHash, "manifest subject hash")
    }

    /**
     * Pipe-joins all five fields, using the enum names rather than their ordinals.
     */
    internal val canonicalKey: String
        get() = listOf(workId, subjectType.name, subjectId, subjectHash, layer.name).joinToString("|")
}
