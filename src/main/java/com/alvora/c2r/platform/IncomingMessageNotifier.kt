/*
 * Adapts the foreground service into a record callback that posts an incoming-message notification
 * per record.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.SimpleV1Record

internal class IncomingMessageNotifier(
    private val service: MeshForegroundService,
) : (SimpleV1Record) -> Unit {
    override fun invoke(record: SimpleV1Record) {
        service.showIncomingMessageNotification(record)
    }
}
