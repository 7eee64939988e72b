/*
 * Holds the title, body and unread count shown for a notification.
 */
package com.alvora.c2r.platform

data class IncomingMessageNotificationCopy(
    val title: String,
    val body: String,
    val unreadCount: Int,
)
