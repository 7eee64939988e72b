/*
 * Function-typed adapter that forwards each rescue-mission snapshot to the foreground service's
 * rescue-mission notification.
 */
package com.alvora.c2r.platform

internal class RescueMissionNotifier(
    private val service: MeshForegroundService,
) : (PrototypeRescueMissionSnapshot) -> Unit {
    override fun invoke(snapshot: PrototypeRescueMissionSnapshot) {
        service.showRescueMissionNotification(snapshot)
    }
}
