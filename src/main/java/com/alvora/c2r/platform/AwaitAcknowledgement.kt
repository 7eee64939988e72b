/*
 * Suspends until the deferred Boolean completes, then returns that value.
 */
package com.alvora.c2r.platform

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Boolean>.awaitAcknowledgement(): Boolean =
    await()
