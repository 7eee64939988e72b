/*
 * Suspends until the deferred commit proof completes and returns it; exceptional completion
 * rethrows its cause.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<SimpleV1FieldProbeCommitProof>.awaitProof(): SimpleV1FieldProbeCommitProof =
    await()
