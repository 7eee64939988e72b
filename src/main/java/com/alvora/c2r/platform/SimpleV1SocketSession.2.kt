package com.alvora.c2r.platform

import java.net.SocketTimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException

private const val FRAME_READ_TIMEOUT_MILLIS = 750
private const val RETRY_DELAY_MILLIS = 2_000L
private const val FIELD_TEST_CLOSE_WAIT_MILLIS = 250L
private const val CLOSE_WAIT_MILLIS = 8_000L
private const val SESSION_GRACE_MILLIS = 500L
private const val INBOUND_PROGRESS_POLL_MILLIS = 10L

/**
 * Reduces any failure to a fixed code string; exception types not listed here report
 * SESSION_FAILURE.
 */
private fun Throwable.toFailureCode(): String =
    when (this) {
        is SocketTimeoutException -> "SOCKET_TIMEOUT"
        is TimeoutCancellationException -> "SESSION_TIMEOUT"
        is IllegalArgumentException -> "PROTOCOL_REJECTED"
        else -> "SESSION_FAILURE"
    }

/**
 * Checks isCompleted first because getCompleted throws while the deferred is still pending.
 */
private fun CompletableDeferred<Throwable>.getCompletedOrNull(): Throwable? =
    if (isCompleted) getCompleted() else null
