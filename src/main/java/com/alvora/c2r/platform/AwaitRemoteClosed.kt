/*
 * Suspends until the Unit deferred completes; only the completion matters, not a value.
 */
package com.alvora.c2r.platform

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Unit>.awaitRemoteClosed() {
    await()
}
