/*
 * Immutable record of one adapter event, tagged with its generation and adapter id.
 */
package com.alvora.c2r.runtime

data class MeshRuntimeEvent(
    val generation: Long,
    val adapterId: String,
    val kind: MeshRuntimeEventKind,
    val detail: String? = null
)
