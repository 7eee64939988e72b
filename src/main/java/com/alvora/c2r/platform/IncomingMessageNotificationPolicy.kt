/*
 * Builds the text for an incoming-message notification and picks a stable notification id per
 * peer. The record overload chooses a sender label, then delegates to the field overload, which
 * trims and caps the text.
 */
package com.alvora.c2r.platform

object IncomingMessageNotificationPolicy {
    private const val NOTIFICATION_ID_BASE: Int = 20_000
    private const val NOTIFICATION_ID_RANGE: Int = 900_000

    fun copyFor(
        record: PrototypeOpsRecordEntity,
        unreadCount: Int,
    ): IncomingMessageNotificationCopy {
        // A blank author label falls back to the last 12 characters of the origin node id.
        val sender = record.authorLabel.trim().ifBlank {
            record.originNodeId.takeLast(12)
        }
        return copyFor(
            authorLabel = sender,
            body = record.body,
            unreadCount = unreadCount,
        )
    }

    /**
     * The title is capped at 80 chars and the body at 240. The unread count is raised to at least
     * 1, so it never shows zero or a negative.
     */
    fun copyFor(
        authorLabel: String,
        body: String,
        unreadCount: Int,
    ): IncomingMessageNotificationCopy =
        IncomingMessageNotificationCopy(
            title = authorLabel.trim().take(80),
            body = body.trim().take(240),
            unreadCount = unreadCount.coerceAtLeast(1),
        )

    fun notificationIdForPeer(peerNodeId: String): Int {
        // Masking with Int.MAX_VALUE clears the sign bit, so the remainder lies in 0..899,999 and
        // ids fall in 20,000..919,999. The same peer always gets the same id, while two peers can
        // share one.
        val bounded = (peerNodeId.hashCode() and Int.MAX_VALUE) % NOTIFICATION_ID_RANGE
        return NOTIFICATION_ID_BASE + bounded
    }
}
