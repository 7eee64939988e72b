/*
 * Checks the order in which MeshRuntimeController starts and stops its adapters, how it fences
 * events by generation, and how it reports failures and timeouts. Each test drives two FakeAdapter
 * instances through the controller and reads both the returned snapshots and the shared log. The
 * log records every adapter start and stop in call order, so a single list comparison shows start
 * order, reverse stop order and which adapters a cleanup retried. JUnit builds a new test instance
 * per test, so the log, the adapters and the controller start fresh each time.
 */
package com.alvora.c2r.runtime

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Under Robolectric because kotlinx.coroutines probes android.os.Build (main dispatcher, stack-trace
 * recovery); outside a sandbox that leaves the class broken for later Robolectric tests in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class MeshRuntimeControllerTest {
    /**
     * Each FakeAdapter appends here, so one list holds the interleaved start/stop sequence of both
     * adapters.
     */
    private val log = mutableListOf<String>()

    /** Reports what it is told to; [onStart]/[onStop] may throw or hang. */
    private inner class FakeAdapter(override val id: String) : MeshRuntimeAdapter {
        // Runs after the log entry is written, so a start that throws or hangs still shows up in
        // the log as attempted.
        var onStart: suspend () -> Unit = {}
        var onStop: suspend () -> Unit = {}
        // Holds the event sink from the latest start, so tests can emit events later, including
        // stale ones after a restart.
        var sink: ((MeshRuntimeEvent) -> Unit)? = null

        override suspend fun start(generation: Long, eventSink: (MeshRuntimeEvent) -> Unit) {
            log += "start $id $generation"
            sink = eventSink
            onStart()
        }

        override suspend fun stop() {
            log += "stop $id"
            onStop()
        }
    }

    private val a = FakeAdapter("wifi-a")
    private val b = FakeAdapter("wifi-b")
    /**
     * Adapters are given in this order: starts follow it and stops run in reverse, as the log
     * assertions show.
     */
    private val controller = MeshRuntimeController(listOf(a, b))

    @Test
    fun startsInOrderStopsInReverseAndEachStartGetsANewGeneration() = runBlocking {
        val running = controller.start()
        assertEquals(MeshRuntimePhase.RUNNING, running.phase)
        assertEquals(1L, running.generation)
        assertEquals(listOf("wifi-a", "wifi-b"), running.activeAdapters.toList())
        // A second start while RUNNING returns the same snapshot and calls no adapter, so the log
        // gains no entries.
        assertEquals(running, controller.start()) // already running: unchanged

        val stopped = controller.stop()
        // The stopped snapshot keeps generation 1, because only a start advances the generation.
        assertEquals(MeshRuntimeSnapshot.stopped(1L), stopped)
        assertEquals(2L, controller.start().generation)
        assertEquals(listOf("start wifi-a 1", "start wifi-b 1", "stop wifi-b", "stop wifi-a", "start wifi-a 2", "start wifi-b 2"), log)
        controller.stop()
        controller.close()
    }

    @Test
    fun keepsOnlyEventsOfTheCurrentGenerationFromActiveAdapters() = runBlocking {
        controller.start()
        val event = MeshRuntimeEvent(1L, "wifi-a", MeshRuntimeEventKind.PEER_PROVISIONAL)
        a.sink!!(event)
        assertEquals(event, controller.state.value.lastEvent)
        // Dropped for two separate reasons: generation 0 is not the current run, and wifi-z is not
        // an active adapter.
        a.sink!!(MeshRuntimeEvent(0L, "wifi-a", MeshRuntimeEventKind.MESSAGE_RECEIVED))
        a.sink!!(MeshRuntimeEvent(1L, "wifi-z", MeshRuntimeEventKind.MESSAGE_RECEIVED))
        assertEquals(event, controller.state.value.lastEvent)
        assertTrue(controller.acceptsCallback(1L))

        controller.stop()
        controller.start()
        // The sink captured during run 1 can still be called after the restart, and its
        // generation-1 event must not reach the state.
        a.sink!!(MeshRuntimeEvent(1L, "wifi-a", MeshRuntimeEventKind.SESSION_CLOSED)) // stale run
        // Starting again clears lastEvent, and the stale event does not restore it.
        assertNull(controller.state.value.lastEvent)
        assertFalse(controller.acceptsCallback(1L))
        assertTrue(controller.acceptsCallback(2L))
    }

    @Test
    fun aFailedStartIsReportedAndEveryStartedAdapterIsStopped() = runBlocking {
        // The leading space and trailing newline are trimmed in the reported failure message,
        // which becomes "radio off".
        b.onStart = { throw IllegalStateException(" radio off\n") }
        val failed = controller.start()
        assertEquals(MeshRuntimePhase.FAILED, failed.phase)
        assertEquals(MeshRuntimeFailure(MeshRuntimeFailureKind.START_FAILED, "wifi-b", "radio off"), failed.lastFailure)
        assertEquals(emptySet<String>(), failed.activeAdapters)
        // wifi-b is stopped even though its own start threw, and the stops then run in reverse
        // order, as after a normal run.
        assertEquals(listOf("start wifi-a 1", "start wifi-b 1", "stop wifi-b", "stop wifi-a"), log)

        b.onStart = {}
        assertEquals(MeshRuntimePhase.RUNNING, controller.start().phase) // FAILED does not block a new start
    }

    @Test
    fun startAndStopTimeoutsAreReportedAsTheirOwnKinds() = runBlocking {
        // With 100 ms limits, an adapter that suspends forever is cancelled quickly, so the test
        // measures the timeout path and does not hang.
        val slow = MeshRuntimeController(listOf(a, b), adapterStartTimeoutMillis = 100L, adapterStopTimeoutMillis = 100L)
        b.onStart = { awaitCancellation() }
        val timedOut = slow.start()
        // A timeout reports a fixed message in place of any exception text.
        assertEquals(MeshRuntimeFailure(MeshRuntimeFailureKind.START_TIMED_OUT, "wifi-b", "Mesh adapter start timed out"), timedOut.lastFailure)
        assertEquals(MeshRuntimePhase.FAILED, timedOut.phase)

        b.onStart = {}
        slow.start()
        a.onStop = { awaitCancellation() }
        // Stops run in reverse, so wifi-b stops first and succeeds, and then wifi-a hangs until
        // the stop timeout.
        val stuck = slow.stop()
        assertEquals(MeshRuntimePhase.CLEANUP_FAILED, stuck.phase)
        assertEquals(MeshRuntimeFailureKind.STOP_TIMED_OUT, stuck.lastFailure?.kind)
        // Only the adapter whose stop did not complete stays listed as active.
        assertEquals(setOf("wifi-a"), stuck.activeAdapters)
    }

    @Test
    fun cleanupFailureBlocksStartAndCloseUntilAStopSucceeds() = runBlocking {
        controller.start()
        a.onStop = { throw IllegalStateException("group busy") }
        val cleanup = controller.stop()
        assertEquals(MeshRuntimePhase.CLEANUP_FAILED, cleanup.phase)
        assertEquals(MeshRuntimeFailure(MeshRuntimeFailureKind.STOP_FAILED, "wifi-a", "group busy"), cleanup.lastFailure)
        assertEquals(setOf("wifi-a"), cleanup.activeAdapters)
        // While CLEANUP_FAILED, start returns the unchanged cleanup snapshot and does not try any
        // adapter.
        assertEquals(cleanup, controller.start())
        // close refuses with IllegalStateException while any adapter is still pending cleanup.
        assertThrows(IllegalStateException::class.java) { controller.close() }

        a.onStop = {}
        log.clear()
        // The retry succeeds and goes back to a plain stopped snapshot that still carries
        // generation 1.
        assertEquals(MeshRuntimeSnapshot.stopped(1L), controller.stop())
        assertEquals(listOf("stop wifi-a"), log) // only the adapter still pending is retried
        controller.close()
    }

    @Test
    fun startWithoutAdaptersFailsOnceWithoutBumpingTheGenerationAgain() = runBlocking {
        // With no adapters, the first start still advances the generation to 1 before it reports
        // NO_ADAPTERS.
        val empty = MeshRuntimeController(emptyList())
        val failed = empty.start()
        assertEquals(MeshRuntimeFailureKind.NO_ADAPTERS, failed.lastFailure?.kind)
        assertEquals(1L, failed.generation)
        // Unlike an adapter start failure, this FAILED state returns the same snapshot on the next
        // start, without advancing to generation 2.
        assertEquals(failed, empty.start())
    }
}
