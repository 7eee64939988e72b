/*
 * Defines a suspendable start/stop contract; start gets a generation and an event callback.
 */
package com.alvora.c2r.runtime

interface MeshRuntimeAdapter {
    val id: String

    suspend fun start(generation: Long, eventSink: (MeshRuntimeEvent) -> Unit)

    suspend fun stop()
}
