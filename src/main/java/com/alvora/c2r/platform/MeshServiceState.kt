/*
 * Readers collect a read-only StateFlow that starts from a stopped snapshot; only this module can
 * publish, and each publish replaces the current value.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.MeshRuntimeSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MeshServiceState {
    private val mutableSnapshot = MutableStateFlow(MeshRuntimeSnapshot.stopped())
    val snapshot: StateFlow<MeshRuntimeSnapshot> = mutableSnapshot.asStateFlow()

    internal fun publish(snapshot: MeshRuntimeSnapshot) {
        mutableSnapshot.value = snapshot
    }
}
