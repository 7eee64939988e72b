/*
 * Supplies current wall-clock time in milliseconds as a callable Long provider.
 */
package com.alvora.c2r.platform

internal object SimpleV1ServerCourierClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
