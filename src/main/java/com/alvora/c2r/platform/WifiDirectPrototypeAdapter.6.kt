package com.alvora.c2r.platform

import com.alvora.c2r.runtime.MeshRuntimeAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WifiDirectPrototypeAdapter(
    private val opsRepository: PrototypeOpsRepository,
    private val simpleV1FieldTests: SimpleV1FieldTestQueue,
) : MeshRuntimeAdapter {
    private var fieldTestJob: Job? = null

    // Runs a field test: begins the session, refreshes advertisement and discovery, waits for the
    // test to complete within its time limit, then reports the final status and stops the session.
    private suspend fun runFieldTest(run: SimpleV1FieldTestRunSnapshot) {
        // Stays "failed" only if a Throwable that is not an Exception escapes.
        var finalStatus = "failed"
        try {
            opsRepository.beginFieldTestSession(
                run.sessionId,
                run.path.displayName,
                run.targetPeerNodeId,
                "sender",
            )
            refreshSimpleV1AdvertisementDecision()
            refreshServiceDiscovery(reason = "field_test_start", force = true)

            // The limit is 15 * 60,000 ms, i.e. 15 minutes. A timeout yields null, which the "==
            // true" check counts as not completed.
            val completedWithinLimit = withTimeoutOrNull(15 * 60_000L) {
                // A missing snapshot also ends the loop, and is then reported as a timeout.
                while (isActive && simpleV1FieldTests.snapshot(run.sessionId)?.completed == false) {
                    refreshSimpleV1AdvertisementDecision()
                    maybeConnectToGroupOwner()
                    delay(200L)
                }
                simpleV1FieldTests.snapshot(run.sessionId)?.completed == true
            } == true
            val progress = PrototypeMeshState.snapshot.value.fieldTest
            finalStatus = if (!completedWithinLimit) {
                "incomplete: Field Test timed out"
            } else if (run.path == SimpleV1FieldTestPath.DIRECT) {
                if (progress.destinationAckCount == 100) {
                    "completed"
                } else {
                    "incomplete: destination ACK ${progress.destinationAckCount}/100"
                }
            } else {
                if (progress.transitAckCount == 100) {
                    "edge complete; server ACK evidence pending upload"
                } else {
                    "incomplete: transit ACK ${progress.transitAckCount}/100"
                }
            }
        } catch (cause: CancellationException) {
            finalStatus = "stopped"
            // Rethrown so cancellation still propagates; the finally block reports "stopped".
            throw cause
        } catch (cause: Exception) {
            // The message is capped at 96 characters, with the class name used when it is null.
            finalStatus = "failed: ${cause.message?.take(96) ?: cause::class.java.simpleName}"
            logDiagnostic("field test failed: $finalStatus")
        } finally {
            simpleV1FieldTests.stop(run.sessionId)
            // The finish report and refresh suspend, so they run under NonCancellable; otherwise a
            // cancelled run would throw before its "stopped" status was recorded.
            withContext(NonCancellable) {
                opsRepository.finishFieldTestSession(
                    run.sessionId,
                    run.path.displayName,
                    run.targetPeerNodeId,
                    "sender",
                    finalStatus,
                )
                refreshSimpleV1AdvertisementDecision()
            }
            fieldTestJob = null
        }
    }
}
