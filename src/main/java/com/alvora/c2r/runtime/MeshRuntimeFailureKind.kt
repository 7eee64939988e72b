/*
 * Lists the failure categories in MeshRuntimeFailure.kind: no adapters, or start or stop errors.
 */
package com.alvora.c2r.runtime

enum class MeshRuntimeFailureKind {
    NO_ADAPTERS,
    START_FAILED,
    START_TIMED_OUT,
    START_CANCELLED,
    STOP_FAILED,
    STOP_TIMED_OUT
}
