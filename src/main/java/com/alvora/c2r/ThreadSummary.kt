/*
 * Immutable list-row data for one thread, including its unread count.
 */
package com.alvora.c2r

internal data class ThreadSummary(
    val threadId: String,
    val title: String,
    val kind: String,
    val preview: String,
    val meta: String,
    val unreadCount: Int
)
