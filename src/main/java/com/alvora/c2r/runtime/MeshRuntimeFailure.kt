/*
 * Immutable failure record; adapterId is nullable, so a failure need not name an adapter.
 */
package com.alvora.c2r.runtime

data class MeshRuntimeFailure(
    val kind: MeshRuntimeFailureKind,
    val adapterId: String?,
    val message: String
)
