package com.alvora.c2r.platform

import android.app.Application
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * Test and launcher helper: hands every Intent the app sends to MeshForegroundService to one real
 * service instance, as the system would (created on the first command, destroyed when it stops
 * itself with its latest start id), and waits for the service's background work.
 */
class MeshServiceHost(private val application: Application) {
    private var controller: ServiceController<MeshForegroundService>? = null
    private var nextStartId = 0

    val service: MeshForegroundService? get() = controller?.get()

    /** Delivers the commands sent since the last call; returns how many were delivered. */
    fun deliverPending(): Int {
        var delivered = 0
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            if (intent.component?.className != MeshForegroundService::class.java.name) continue
            val running = controller ?: Robolectric.buildService(MeshForegroundService::class.java, intent)
                .create().also { controller = it }
            running.withIntent(intent).startCommand(0, ++nextStartId)
            delivered++
        }
        return delivered
    }

    /** Delivers commands and idles the main looper until [done] holds or [timeoutMillis] passes. */
    fun awaitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            deliverPending()
            ShadowLooper.idleMainLooper()
            if (done()) return true
            reapStopped()
            Thread.sleep(20)
        }
        return done()
    }

    /** Destroys the instance once it has stopped itself with its latest start id, as the system would. */
    private fun reapStopped() {
        val running = controller ?: return
        if (shadowOf(running.get()).let { it.isStoppedBySelf && it.stopSelfId == nextStartId }) {
            running.destroy()
            controller = null
        }
    }

    fun destroy() {
        controller?.destroy()
        controller = null
    }
}
