/*
 * Drives a list of mesh runtime adapters through start and stop under one mutex and publishes each
 * transition as an immutable snapshot in a StateFlow. start raises the generation and starts
 * adapters in list order, each under its own timeout. Each adapter is recorded as pending cleanup
 * before its start is awaited. A failure or cancellation rolls back through the same reverse-order
 * stop routine that stop uses. Adapters whose stop fails stay pending, which leaves the phase
 * CLEANUP_FAILED and makes start return early until a later stop clears them.
 */
package com.alvora.c2r.runtime

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshRuntimeController(
    adapters: List<MeshRuntimeAdapter>,
    private val adapterStartTimeoutMillis: Long = DEFAULT_ADAPTER_START_TIMEOUT_MILLIS,
    private val adapterStopTimeoutMillis: Long = DEFAULT_ADAPTER_STOP_TIMEOUT_MILLIS,
) : Closeable {
    private val lifecycleMutex = Mutex()
    /**
     * The list is copied, so later changes to the caller's list do not change which adapters run
     * or their order.
     */
    private val adapters = adapters.toList()
    /**
     * This list holds the adapters whose start has begun and whose stop has not yet succeeded, in
     * start order. It is the source of activeAdapters.
     */
    private val cleanupPendingAdapters = mutableListOf<MeshRuntimeAdapter>()
    private val mutableState = MutableStateFlow(MeshRuntimeSnapshot.stopped())

    val state: StateFlow<MeshRuntimeSnapshot> = mutableState.asStateFlow()

    init {
        require(adapterStartTimeoutMillis in 1..MAX_ADAPTER_TIMEOUT_MILLIS) {
            "adapter start timeout must be in 1..$MAX_ADAPTER_TIMEOUT_MILLIS milliseconds"
        }
        require(adapterStopTimeoutMillis in 1..MAX_ADAPTER_TIMEOUT_MILLIS) {
            "adapter stop timeout must be in 1..$MAX_ADAPTER_TIMEOUT_MILLIS milliseconds"
        }
        // Ids key activeAdapters and event filtering, so they must be unique and bounded in
        // length. Two adapters sharing one id fail at construction.
        val ids = this.adapters.map(MeshRuntimeAdapter::id)
        require(ids.all { it.isNotBlank() && it.length <= MAX_ADAPTER_ID_LENGTH }) {
            "adapter ids must contain 1..$MAX_ADAPTER_ID_LENGTH non-blank characters"
        }
        require(ids.distinct().size == ids.size) { "mesh runtime adapter ids must be unique" }
    }

    suspend fun start(): MeshRuntimeSnapshot = lifecycleMutex.withLock {
        val current = mutableState.value
        // If the phase blocks start, or adapters are left over from a failed stop, start returns
        // the current snapshot unchanged instead of starting again.
        if (current.phase.blocksStart || cleanupPendingAdapters.isNotEmpty()) return current
        if (adapters.isEmpty()) {
            // A repeated start with no adapters keeps the existing NO_ADAPTERS snapshot, so the
            // generation is not raised on every call.
            if (current.lastFailure?.kind == MeshRuntimeFailureKind.NO_ADAPTERS) return current
            return MeshRuntimeSnapshot(
                generation = current.generation + 1,
                phase = MeshRuntimePhase.FAILED,
                lastFailure = MeshRuntimeFailure(
                    kind = MeshRuntimeFailureKind.NO_ADAPTERS,
                    adapterId = null,
                    message = "No mesh transport adapter is configured",
                ),
            ).also { mutableState.value = it }
        }

        // The new generation makes callbacks from earlier runs fail. For example, when generation
        // 3 becomes 4, an event tagged 3 is dropped.
        val generation = current.generation + 1
        mutableState.value = MeshRuntimeSnapshot(
            generation = generation,
            phase = MeshRuntimePhase.STARTING,
        )
        var startingAdapter: MeshRuntimeAdapter? = null
        try {
            for (adapter in adapters) {
                startingAdapter = adapter
                // The adapter is added before its start is awaited, so an adapter that times out
                // or throws partway is still stopped during rollback.
                cleanupPendingAdapters += adapter
                publishCleanupPendingAdapters()
                // TimeoutCancellationException is a subclass of CancellationException, so its
                // catch must come before the general cancellation branch.
                withTimeout(adapterStartTimeoutMillis) {
                    adapter.start(generation, ::onAdapterEvent)
                }
            }
            mutableState.value = mutableState.value.copy(
                phase = MeshRuntimePhase.RUNNING,
                lastFailure = null,
            )
        } catch (timeout: TimeoutCancellationException) {
            finishFailedStart(
                generation,
                MeshRuntimeFailure(
                    MeshRuntimeFailureKind.START_TIMED_OUT,
                    startingAdapter?.id,
                    "Mesh adapter start timed out",
                ),
            )
        } catch (cancellation: CancellationException) {
            finishFailedStart(
                generation,
                MeshRuntimeFailure(
                    MeshRuntimeFailureKind.START_CANCELLED,
                    startingAdapter?.id,
                    "Mesh startup was cancelled",
                ),
            )
            // The exception is rethrown after rollback so the caller's cancellation still
            // propagates. Timeouts and other errors instead return the FAILED or CLEANUP_FAILED
            // snapshot.
            throw cancellation
        } catch (error: Throwable) {
            finishFailedStart(
                generation,
                MeshRuntimeFailure(
                    MeshRuntimeFailureKind.START_FAILED,
                    startingAdapter?.id,
                    error.safeDiagnostic("Mesh adapter failed to start"),
                ),
            )
        }
        return@withLock mutableState.value
    }

    suspend fun stop(): MeshRuntimeSnapshot = lifecycleMutex.withLock {
        val current = mutableState.value
        // stop does nothing only when the phase is STOPPED with no adapters pending. A
        // CLEANUP_FAILED controller retries the adapters that remain.
        if (current.phase == MeshRuntimePhase.STOPPED && cleanupPendingAdapters.isEmpty()) {
            return current
        }
        mutableState.value = current.copy(
            phase = MeshRuntimePhase.STOPPING,
            activeAdapters = cleanupPendingAdapterIds(),
        )
        val failures = stopCleanupPendingAdapters()
        val finalSnapshot = if (cleanupPendingAdapters.isEmpty()) {
            MeshRuntimeSnapshot.stopped(current.generation)
        } else {
            MeshRuntimeSnapshot(
                generation = current.generation,
                phase = MeshRuntimePhase.CLEANUP_FAILED,
                activeAdapters = cleanupPendingAdapterIds(),
                lastFailure = failures.firstOrNull()
                    ?: MeshRuntimeFailure(
                        MeshRuntimeFailureKind.STOP_FAILED,
                        cleanupPendingAdapters.lastOrNull()?.id,
                        "Mesh cleanup remains incomplete",
                    ),
            )
        }
        mutableState.value = finalSnapshot
        return@withLock mutableState.value
    }

    /**
     * This reads the state without the mutex, so the answer can change as soon as a lifecycle call
     * publishes.
     */
    fun acceptsCallback(generation: Long): Boolean {
        val current = mutableState.value
        return current.generation == generation && current.phase.acceptsAdapterCallbacks
    }

    internal fun onAdapterEvent(event: MeshRuntimeEvent) = mutableState.update { current ->
        // An event is kept only if its generation is current, the phase accepts callbacks, and its
        // adapter is still listed as active. update() retries if a lifecycle write lands meanwhile.
        if (current.generation != event.generation || !current.phase.acceptsAdapterCallbacks ||
            current.activeAdapters.none { it == event.adapterId }
        ) {
            return@update current
        }
        current.copy(lastEvent = event)
    }

    private suspend fun finishFailedStart(generation: Long, startFailure: MeshRuntimeFailure) {
        mutableState.value = mutableState.value.copy(
            phase = MeshRuntimePhase.STOPPING,
            activeAdapters = cleanupPendingAdapterIds(),
        )
        val cleanupFailures = stopCleanupPendingAdapters()
        // On full cleanup the start failure is reported. Otherwise the first cleanup failure takes
        // precedence, since the leftover adapters are what block the next start.
        mutableState.value = if (cleanupPendingAdapters.isEmpty()) {
            MeshRuntimeSnapshot(
                generation = generation,
                phase = MeshRuntimePhase.FAILED,
                lastFailure = startFailure,
            )
        } else {
            MeshRuntimeSnapshot(
                generation = generation,
                phase = MeshRuntimePhase.CLEANUP_FAILED,
                activeAdapters = cleanupPendingAdapterIds(),
                lastFailure = cleanupFailures.firstOrNull() ?: startFailure,
            )
        }
    }

    // Stops adapters in reverse start order, even when the caller is cancelled.
    private suspend fun stopCleanupPendingAdapters(): List<MeshRuntimeFailure> = withContext(NonCancellable) {
        val localFailures = mutableListOf<MeshRuntimeFailure>()
        // The list is copied because the loop removes from cleanupPendingAdapters. Reversal stops
        // adapters started as A, B, C in the order C, B, A.
        for (adapter in cleanupPendingAdapters.asReversed().toList()) {
            val failure = try {
                withTimeout(adapterStopTimeoutMillis) { adapter.stop() }
                null
            } catch (timeout: TimeoutCancellationException) {
                MeshRuntimeFailure(
                    MeshRuntimeFailureKind.STOP_TIMED_OUT,
                    adapter.id,
                    "Mesh adapter stop timed out",
                )
            } catch (error: Throwable) {
                MeshRuntimeFailure(
                    MeshRuntimeFailureKind.STOP_FAILED,
                    adapter.id,
                    error.safeDiagnostic("Mesh adapter failed to stop"),
                )
            }
            if (failure == null) {
                cleanupPendingAdapters.remove(adapter)
            } else {
                localFailures += failure
            }
            // The list is published after each adapter, so observers see activeAdapters shrink as
            // each stop succeeds.
            publishCleanupPendingAdapters()
        }
        localFailures
    }

    private fun publishCleanupPendingAdapters() {
        mutableState.value = mutableState.value.copy(activeAdapters = cleanupPendingAdapterIds())
    }

    /**
     * A linked set keeps the ids in start order.
     */
    private fun cleanupPendingAdapterIds(): Set<String> = cleanupPendingAdapters.mapTo(linkedSetOf()) {
        it.id
    }

    override fun close() {
        val current = mutableState.value
        // close releases nothing. It throws IllegalStateException while adapters are pending or
        // the phase may still own resources.
        check(cleanupPendingAdapters.isEmpty() && !current.phase.ownsOrMayOwnResources) {
            "MeshRuntimeController.close() requires verified cleanup first"
        }
    }

    /**
     * Control characters are removed, the message is trimmed and cut to 256 characters, and a null
     * or blank result falls back to the given text.
     */
    private fun Throwable.safeDiagnostic(fallback: String): String =
        message
            ?.filterNot(Char::isISOControl)
            ?.trim()
            ?.take(MAX_FAILURE_MESSAGE_LENGTH)
            .orEmpty()
            .ifEmpty { fallback }

    companion object {
        const val DEFAULT_ADAPTER_START_TIMEOUT_MILLIS = 15_000L
        const val DEFAULT_ADAPTER_STOP_TIMEOUT_MILLIS = 5_000L
        private const val MAX_ADAPTER_ID_LENGTH = 64
        private const val MAX_FAILURE_MESSAGE_LENGTH = 256
        /**
         * This is the upper bound that init checks for both timeouts. The 15 s and 5 s defaults
         * lie within it.
         */
        private const val MAX_ADAPTER_TIMEOUT_MILLIS = 60_000L
    }
}
